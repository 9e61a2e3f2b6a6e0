package com.xyz.base.utils

import android.os.Looper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

class BlockingValue<T> {
    private val mAtomicReference = AtomicReference<T>()
    private val mCountDownLatchList = mutableSetOf<CountDownLatch>()

    fun take(): T? = await() ?: take()

    fun await(timeout: Long = 0L, timeUnit: TimeUnit = TimeUnit.MILLISECONDS): T? {
        val value = get()
        if (value == null) {
            if (Looper.getMainLooper() == Looper.myLooper()) throw BlockingOnMainThreadException()
            val countDownLatch = CountDownLatch(1).also { mCountDownLatchList.add(it) }
            try {
                if (timeout > 0L) countDownLatch.await(timeout, timeUnit) else countDownLatch.await()
            } catch (e: Throwable) {
            }
            return get()
        }
        return value
    }

    fun get(): T? = mAtomicReference.get()

    fun set(element: T?) = mAtomicReference.set(element)

    fun offer(element: T?) {
        set(element)
        mCountDownLatchList.filter { it.count == 1L }.forEach { it.countDown() }
        mCountDownLatchList.clear()
    }
}
