/*
 * Pairs a value with the monotonic clock time at its creation and reports the milliseconds elapsed
 * since then.
 */
package com.xyz.base.utils

import android.os.SystemClock

data class TimeElapsedValue<T>(val value: T) {

    private val mElapsedTimeOfCreated: Long = SystemClock.elapsedRealtime()

    val elapsedTime: Long get() = SystemClock.elapsedRealtime() - mElapsedTimeOfCreated

    override fun toString(): String = "TimeElapsedValue[$value, $elapsedTime]"
}
