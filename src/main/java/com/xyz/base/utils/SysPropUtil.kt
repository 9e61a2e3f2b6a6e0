/*
 * Finds the class on first use and calls its static get or set by name; the tests use set to point
 * services at their backend.
 */
package com.xyz.base.utils

/**
 * Reads and writes android.os.SystemProperties by reflection. get returns def on any failure; set
 * swallows failures, since an ordinary app may not set most properties.
 */
object SysPropUtil {
    private val systemProperties by lazy { Class.forName("android.os.SystemProperties") }

    /**
     * A null answer is replaced by def too.
     */
    fun get(key: String, def: String): String = runCatching {
        systemProperties.getMethod("get", String::class.java, String::class.java)
            .invoke(null, key, def) as String?
    }.getOrNull() ?: def

    fun set(key: String, value: String) {
        runCatching {
            systemProperties.getMethod("set", String::class.java, String::class.java)
                .invoke(null, key, value)
        }
    }
}
