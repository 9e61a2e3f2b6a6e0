/*
 * Serves as the retryWhen handler: an error retries only if func accepts it and the count is still
 * below maxRetries, and then a timer emission after retryDelayMillis triggers resubscription. Any
 * other error is re-emitted and ends the stream.
 */
package com.xyz.base.app.rx

import io.reactivex.Flowable
import io.reactivex.functions.Function
import java.util.concurrent.TimeUnit
import org.reactivestreams.Publisher

/**
 * 重试指定次数
 */
class RetryWithDelay(
    private val maxRetries: Int,
    private val retryDelayMillis: Long,
    private val func: (Throwable) -> Boolean
) : Function<Flowable<Throwable>, Publisher<*>> {

    override fun apply(throwableFlowable: Flowable<Throwable>): Publisher<*> {
        // retryWhen calls apply once per subscription, so each subscription has its own budget
        var retryCount = 0
        return throwableFlowable.flatMap { t ->
            if (func(t) && retryCount++ < maxRetries) {
                t.printStackTrace()
                Flowable.timer(retryDelayMillis, TimeUnit.MILLISECONDS)
            } else {
                Flowable.error<Throwable>(t)
            }
        }
    }
}
