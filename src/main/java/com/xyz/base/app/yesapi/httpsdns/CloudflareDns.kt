/*
 * Resolves host names for OkHttp through DoH's Cloudflare endpoint; type names this resolver for
 * probing.
 */
package com.xyz.base.app.yesapi.httpsdns

import com.xyz.base.app.yesapi.doh.DoH
import java.net.InetAddress

/**
 * DNS over HTTPS through Cloudflare's endpoint of DoH.
 */
object CloudflareDns : DNS() {
    override fun lookup(hostname: String): List<InetAddress> = lookupThrough(DoH.HttpDns.ANY_CLOUDFLARE_1_1_1_1, hostname)

    override val type: String
        get() = "CloudflareDns"
}
