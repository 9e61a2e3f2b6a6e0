/*
 * Adapts Retrofit service methods that return RxJava 2 types, replacing any error they emit with a
 * BadRequestException. Adapter creation is handed to RxJava2CallAdapterFactory, and the result is
 * wrapped in Wrapper. Wrapper carries the method's RequestConfig annotation so its buzCodeType
 * reaches each exception, together with the Android Context.
 */
package com.xyz.base.service.svc

import android.content.Context
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.MaybeSource
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import java.lang.reflect.Type
import java.util.concurrent.Executors
import org.reactivestreams.Publisher
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory

class SvcExWrapperCallAdapterFactory(private val context: Context) : CallAdapter.Factory() {

    /**
     * Built with createWithScheduler, so each adapted call subscribes on this scheduler. The
     * scheduler runs on a cached pool, which reuses idle threads and creates new ones as needed.
     */
    private val mRxJava2CallAdapterFactory = RxJava2CallAdapterFactory.createWithScheduler(
        Schedulers.from(Executors.newCachedThreadPool())
    )

    /**
     * Returns null when the Rx factory does not handle the return type, so Retrofit moves on to
     * its next factory. Only the first RequestConfig annotation is used. Without one, buzCodeType
     * is passed as null.
     */
    override fun get(returnType: Type, annotations: Array<Annotation>, retrofit: Retrofit) =
        mRxJava2CallAdapterFactory.get(returnType, annotations, retrofit)
            ?.let { realCallAdapter ->
                @Suppress("UNCHECKED_CAST")
                Wrapper(
                    realCallAdapter as CallAdapter<Any, Any>,
                    annotations.firstOrNull { it is RequestConfig } as? RequestConfig
                )
            }

    // Maps every error of the adapted stream to a BadRequestException.
    inner class Wrapper(
        private val realCallAdapter: CallAdapter<Any, Any>,
        private val requestConfig: RequestConfig? = null
    ) : CallAdapter<Any, Any> {

        /**
         * Branches on the runtime type of the delegate's result. The explicit Function types pick
         * the function overload of onErrorResumeNext over the source overload. Any other result is
         * returned unchanged, without error mapping.
         */
        override fun adapt(call: Call<Any>) =
            when (val result = realCallAdapter.adapt(call)) {
                is Observable<*> -> result.onErrorResumeNext(Function<Throwable, ObservableSource<Nothing>> {
                    Observable.error(BadRequestException(context, requestConfig?.buzCodeType, it))
                })
                is Flowable<*> -> result.onErrorResumeNext(Function<Throwable, Publisher<Nothing>> {
                    Flowable.error(BadRequestException(context, requestConfig?.buzCodeType, it))
                })
                is Single<*> -> result.onErrorResumeNext(Function<Throwable, SingleSource<Nothing>> {
                    Single.error(BadRequestException(context, requestConfig?.buzCodeType, it))
                })
                is Maybe<*> -> result.onErrorResumeNext(Function<Throwable, MaybeSource<Nothing>> {
                    Maybe.error(BadRequestException(context, requestConfig?.buzCodeType, it))
                })
                is Completable -> result.onErrorResumeNext {
                    Completable.error(BadRequestException(context, requestConfig?.buzCodeType, it))
                }
                else -> result
            }

        /**
         * Delegated unchanged, so Retrofit picks its body converter for the same type as without
         * the wrapper.
         */
        override fun responseType(): Type = realCallAdapter.responseType()
    }
}
