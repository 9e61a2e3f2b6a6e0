/*
 * Adapts OkHttp's Dns.SYSTEM resolver to DNS under the type name "SystemDns".
 */
package com.xyz.base.app.yesapi.httpsdns

import java.net.InetAddress
import okhttp3.Dns

object SystemDns : DNS() {
    override fun lookup(hostname: String): List<InetAddress> {
        return Dns.SYSTEM.lookup(hostname)
    }

    override val type: String
        get() = "SystemDns"
}
