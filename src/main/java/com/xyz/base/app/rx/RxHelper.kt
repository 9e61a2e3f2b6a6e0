/*
 * Thread-scheduling helpers, returned as FlowableTransformer objects for use with compose.
 */
package com.xyz.base.app.rx

import io.reactivex.Flowable
import io.reactivex.FlowableTransformer
import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

object RxHelper {

    /**
     * 为Flowable加入线程调度
     * [up]=null 不设置上层调度
     * [down]=null 不设置下层调度
     */
    fun <T> schedulerTransform(
        up: Scheduler? = null,
        down: Scheduler? = null
    ): FlowableTransformer<T, T> {
        // subscribeOn sets where subscription and upstream work run, and observeOn moves
        // downstream delivery; a null scheduler skips its operator, so with both null the stream
        // passes through unchanged.
        return FlowableTransformer { upstream ->
            // 上层线程调度
            val flowable = if (up != null) upstream.subscribeOn(up) else upstream

            // 下层线程调度
            if (down != null) flowable.observeOn(down) else flowable
        }
    }

    /**
     * 在io线程订阅，在主线程观察
     */
    fun <T> io2Main(): FlowableTransformer<T, T> {
        return schedulerTransform(
            Schedulers.io(),
            AndroidSchedulers.mainThread()
        )
    }
}
