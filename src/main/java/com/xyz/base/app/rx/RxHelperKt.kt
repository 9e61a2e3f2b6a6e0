/*
 * Flowable extension wrappers, with JvmName setting the Java facade class to RxHelperKt. The
 * scheduler and retry extensions delegate to RxHelper and RetryWithDelay. flatWrap builds the
 * returned stream lazily, once per subscription.
 */
@file:JvmName("RxHelperKt")

package com.xyz.base.app.rx

import io.reactivex.Flowable
import io.reactivex.Scheduler

fun <T> Flowable<T>.schedulerTransform(
    up: Scheduler? = null,
    down: Scheduler? = null
): Flowable<T> {
    return compose(RxHelper.schedulerTransform(up, down))
}

fun <T> Flowable<T>.io2Main(): Flowable<T> {
    return compose(RxHelper.io2Main())
}

fun <T, IN> Flowable<T>.flatWrap(
    any: IN? = null,
    flatMap: ((IN?, Flowable<T>) -> Flowable<T>?)? = null
): Flowable<T> {
    // The lambda runs when just emits, at each subscription; if the lambda is absent or returns
    // null, the receiver itself is flattened in.
    return Flowable.just(any).flatMap {
        flatMap?.invoke(it, this) ?: this
    }
}

fun <T> Flowable<T>.flatWrap(
    flatMap: ((Flowable<T>) -> Flowable<T>?)? = null
): Flowable<T> {
    return Flowable.just(RxHelper::class.java).flatMap {
        flatMap?.invoke(this) ?: this
    }
}

fun <T> Flowable<T>.retryWithDelay(
    maxRetries: Int,
    retryDelayMillis: Long,
    func: (Throwable) -> Boolean
): Flowable<T> {
    return retryWhen(RetryWithDelay(maxRetries, retryDelayMillis, func))
}
