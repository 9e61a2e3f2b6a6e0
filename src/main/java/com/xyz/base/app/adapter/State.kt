/*
 * Holds a creation timestamp and a Bundle of key-value state. merge overlays another state's
 * entries and reports whether anything changed. copy builds a fresh state through merge, and apply
 * builds one from typed pairs.
 */
package com.xyz.base.app.adapter

import android.os.Bundle

/**
 * desc: state 定义
 */
class State {

    var t = System.currentTimeMillis()

    val bundle = Bundle()


    fun merge(state: State): Boolean {
        t = System.currentTimeMillis()
        // Change is found by comparing the Bundle's string form before and after putAll; t is
        // refreshed even when nothing changed.
        val pre = bundle.toString()
        bundle.putAll(Bundle(state.bundle))
        val after = bundle.toString()
        return pre != after
    }

    fun copy(): State {
        return State().apply {
            merge(this@State)
        }
    }

    companion object {
        fun apply(vararg pairs: Pair<String, *>): State {
            val s = State()
            pairs.forEach {
                // Values of any other type, null included, are skipped silently.
                when (val v = it.second) {
                    is Int -> s.bundle.putInt(it.first, v)
                    is Long -> s.bundle.putLong(it.first, v)
                    is Short -> s.bundle.putShort(it.first, v)
                    is Float -> s.bundle.putFloat(it.first, v)
                    is Double -> s.bundle.putDouble(it.first, v)
                    is String -> s.bundle.putString(it.first, v)
                    is Byte -> s.bundle.putByte(it.first, v)
                    is Boolean -> s.bundle.putBoolean(it.first, v)
                    is Bundle -> s.bundle.putBundle(it.first, v)
                }
            }
            return s
        }
    }
}
