/*
 * Resolves host names for OkHttp through DoH's Google endpoint, under the type name GoogleDns.
 */
package com.xyz.base.app.yesapi.httpsdns

import com.xyz.base.app.yesapi.doh.DoH
import java.net.InetAddress

/**
 * DNS over HTTPS through Google's endpoint of DoH.
 */
object GoogleDns : DNS() {
    override fun lookup(hostname: String): List<InetAddress> = lookupThrough(DoH.HttpDns.US_GOOGLE_8_8_8_8, hostname)

    override val type: String
        get() = "GoogleDns"
}
