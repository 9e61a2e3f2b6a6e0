package com.xyz.base.app.yesapi.httpsdns

import com.xyz.base.app.yesapi.doh.DoH
import java.net.InetAddress
import java.net.UnknownHostException

/**
 * DNS over HTTPS through Cloudflare's endpoint of DoH.
 */
object CloudflareDns : DNS() {
    override fun lookup(hostname: String): List<InetAddress> {
        val answers = DoH.HttpDns.ANY_CLOUDFLARE_1_1_1_1.lookup(hostname)
        if (answers.isNullOrEmpty()) throw UnknownHostException(hostname)
        return answers.flatMap { it.toInetAddress() }
    }

    override val type: String
        get() = "CloudflareDns"
}
