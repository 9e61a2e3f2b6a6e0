package com.xyz.base.app.yesapi.httpsdns

import com.xyz.base.app.yesapi.doh.DoH
import java.net.InetAddress
import java.net.UnknownHostException

/**
 * DNS over HTTPS through Google's endpoint of DoH.
 */
object GoogleDns : DNS() {
    override fun lookup(hostname: String): List<InetAddress> {
        val answers = DoH.HttpDns.US_GOOGLE_8_8_8_8.lookup(hostname)
        if (answers.isNullOrEmpty()) throw UnknownHostException(hostname)
        return answers.flatMap { it.toInetAddress() }
    }

    override val type: String
        get() = "GoogleDns"
}
