/*
 * Holds one value that threads can wait for until another thread publishes it. The value lives in
 * an AtomicReference. Each waiting await registers its own one-shot latch in a shared set. offer
 * stores the value, then releases and clears every registered latch, while set stores a value
 * without waking anyone. Waiting on the main looper thread throws.
 */
package com.xyz.base.utils

import android.os.Looper
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

class BlockingValue<T> {
    private val mAtomicReference = AtomicReference<T>()
    private val mCountDownLatchList = CopyOnWriteArraySet<CountDownLatch>()

    /**
     * Null only when the waiting thread is interrupted; its interrupt flag stays set.
     */
    fun take(): T? = await() ?: if (Thread.currentThread().isInterrupted) null else take()

    /**
     * Returns the stored value at once if it is non-null. Otherwise it waits for an offer, the
     * timeout or an interrupt, then returns whatever is stored, which may still be null. A timeout
     * of zero or less waits without limit.
     */
    fun await(timeout: Long = 0L, timeUnit: TimeUnit = TimeUnit.MILLISECONDS): T? {
        val value = get()
        if (value == null) {
            if (Looper.getMainLooper() == Looper.myLooper()) throw BlockingOnMainThreadException()
            val countDownLatch = CountDownLatch(1).also { mCountDownLatchList.add(it) }
            // an offer() between the first read and the add above has already counted the others down
            if (get() != null) countDownLatch.countDown()
            try {
                if (timeout > 0L) countDownLatch.await(timeout, timeUnit) else countDownLatch.await()
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
            }
            return get()
        }
        return value
    }

    fun get(): T? = mAtomicReference.get()

    fun set(element: T?) = mAtomicReference.set(element)

    fun offer(element: T?) {
        set(element)
        // This wakes every waiter registered so far. offer(null) wakes them as well, and their
        // await calls then return null.
        mCountDownLatchList.filter { it.count == 1L }.forEach { it.countDown() }
        mCountDownLatchList.clear()
    }
}
