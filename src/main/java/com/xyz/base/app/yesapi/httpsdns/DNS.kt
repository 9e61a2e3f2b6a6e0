/*
 * Base for OkHttp resolvers backed by DoH endpoints; subclasses choose the endpoint and supply
 * type.
 */
package com.xyz.base.app.yesapi.httpsdns

import com.xyz.base.app.yesapi.doh.DoH
import java.net.InetAddress
import java.net.UnknownHostException
import okhttp3.Dns

/**
 * A resolver HttpsDnsDetector can probe; type names it in the probe file, so it holds no ':'.
 */
abstract class DNS : Dns {
    abstract val type: String

    /** Resolves through one of DoH's endpoints; no address is an UnknownHostException. */
    protected fun lookupThrough(endpoint: DoH.HttpDns, hostname: String): List<InetAddress> {
        val answers = endpoint.lookup(hostname)
        if (answers.isNullOrEmpty()) throw UnknownHostException(hostname)
        // Each answer may add zero or more addresses, so a non-empty answer list can still produce
        // an empty result rather than an exception.
        return answers.flatMap { it.toInetAddress() }
    }
}
