package com.xyz.base.app.yesapi.doh

import java.util.concurrent.ConcurrentHashMap

object DnsCache {
    private val mMap = ConcurrentHashMap<String, MutableSet<Answer>>()

    fun put(hostname: String, vararg answer: Answer) {
        val set = mMap.getOrPut(hostname) { LinkedHashSet() }
        // Answer's equality ignores its age, so an equal stored answer makes way for the fresh one.
        set.removeAll(answer.toSet())
        set.addAll(answer)
    }

    fun get(hostname: String): List<Answer>? {
        // Expired answers stay stored and are filtered out here. A hostname never put gives null.
        return mMap[hostname]?.filter { it.ttl > 0 }
    }
}
