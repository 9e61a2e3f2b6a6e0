/*
 * Holds one resolved IP and its TTL, counting the TTL down from creation so that cached entries
 * expire.
 */
package com.xyz.base.app.yesapi.doh

import android.os.SystemClock
import java.net.InetAddress
import java.net.UnknownHostException

data class Answer(
    val ip: String,
    private val _ttl: Int
) {
    private val createdAt: Long = SystemClock.elapsedRealtime()

    /**
     * Whole elapsed seconds are subtracted and the result is floored at zero, so a TTL of 300
     * after 125.4 s gives 175.
     */
    val ttl: Int get() = (_ttl - (SystemClock.elapsedRealtime() - createdAt) / 1000)
        .coerceAtLeast(0)
        .toInt()

    override fun toString(): String {
        return "Answer[ip: $ip, ttl: $ttl]"
    }

    @Throws(UnknownHostException::class)
    fun toInetAddress(): List<InetAddress> {
        return InetAddress.getAllByName(ip).toList()
    }
}
