/*
 * Every level method passes its message and args to one private log, which turns them into a
 * single string and writes it with Log.println at that level.
 */
package com.xyz.base.utils

import android.util.Log

/**
 * The library's log: android.util.Log under one tag, silent while isEnable is false. A String msg
 * with args is formatted with String.format, a Throwable is logged with its stack trace, anything
 * else as its toString() followed by the args.
 */
object L {
    private const val TAG = "XyzBase"

    /**
     * Static for Java; false drops every level, errors included.
     */
    @JvmStatic
    var isEnable: Boolean = true

    @JvmStatic
    fun v(msg: Any?, vararg args: Any?) = log(Log.VERBOSE, msg, args)

    @JvmStatic
    fun d(msg: Any?, vararg args: Any?) = log(Log.DEBUG, msg, args)

    @JvmStatic
    fun i(msg: Any?, vararg args: Any?) = log(Log.INFO, msg, args)

    @JvmStatic
    fun w(msg: Any?, vararg args: Any?) = log(Log.WARN, msg, args)

    @JvmStatic
    fun e(msg: Any?, vararg args: Any?) = log(Log.ERROR, msg, args)

    @JvmStatic
    fun wtf(msg: Any?, vararg args: Any?) = log(Log.ASSERT, msg, args)

    private fun log(priority: Int, msg: Any?, args: Array<out Any?>) {
        if (!isEnable) return
        val text = when {
            // Checked first, so a Throwable's args are never logged.
            msg is Throwable -> Log.getStackTraceString(msg)
            // A bad pattern or args that don't fit it fall back to joining, e.g. ("%d", "x") logs
            // "%d x".
            msg is String && args.isNotEmpty() ->
                runCatching { String.format(msg, *args) }.getOrElse { "$msg ${args.joinToString()}" }
            args.isNotEmpty() -> "$msg ${args.joinToString()}"
            else -> msg.toString()
        }
        Log.println(priority, TAG, text)
    }
}
