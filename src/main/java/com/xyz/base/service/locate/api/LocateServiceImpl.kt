/*
 * Emits one IpApiBean by trying sources in a fixed order and passing on the first that yields a
 * value. getIpInfo reads the value stored in system properties first, then tries
 * locateServiceInner's two endpoints. getIpInfoWithoutCache skips the stored value and calls the
 * endpoints' WithoutCache variants. Each source blocks the subscribing thread, and its exceptions
 * are caught and logged so the next source is tried. If every source comes up empty, an empty bean
 * is still emitted, followed by completion.
 */
package com.xyz.base.service.locate.api

import com.xyz.base.service.locate.bean.IpApiBean
import com.xyz.base.utils.L
import com.xyz.base.utils.SysPropUtil
import io.reactivex.Flowable

class LocateServiceImpl(private val locateServiceInner: LocateServiceInner) : LocateService {

    override fun getIpInfo(): Flowable<IpApiBean> {
        return createFlowable { emitter ->
            // 优先找本地的
            runCatching { SysPropUtil.getIpApiBean() }
                .onFailure {
                    L.wtf("ipApiBean by SysPropUtil >>> ${it.stackTraceToString()}")
                }
                .getOrNull()
                .also { L.d("ipApiBean by SysPropUtil >>> $it") }
                ?.let {
                    // A non-null result is emitted, and the early return from the lambda keeps the
                    // later sources from running; a null or failed read falls through to the next
                    // source.
                    emitter.onNext(it)
                    emitter.onComplete()
                    return@createFlowable
                }

            // blockingFirst waits on the current thread for the first item; an error or an empty
            // stream throws, and runCatching turns that into null.
            runCatching { locateServiceInner.ipApiJson().blockingFirst() }
                .onFailure {
                    L.wtf("ipApiBean by http://ip-api.com/json >>> ${it.stackTraceToString()}")
                }
                .getOrNull()
                .also { L.d("ipApiBean by http://ip-api.com/json >>> $it") }
                ?.let {
                    emitter.onNext(it)
                    emitter.onComplete()
                    return@createFlowable
                }

            // This endpoint returns another type, converted by toIpApiBean; a throw from the call
            // or from the conversion is handled the same way.
            runCatching { locateServiceInner.ipJson().blockingFirst().toIpApiBean() }
                .onFailure {
                    L.wtf("ipApiBean by svc ip.json >>> ${it.stackTraceToString()}")
                }
                .getOrNull()
                .also { L.d("ipApiBean by svc ip.json >>> $it") }
                ?.let {
                    emitter.onNext(it)
                    emitter.onComplete()
                    return@createFlowable
                }

            // Reached only when all three sources gave null or threw; the blank status of the
            // empty bean sets it apart from a real answer.
            emitter.onNext(createEmptyIpApiBean())
            emitter.onComplete()
        }
    }

    override fun getIpInfoWithoutCache(): Flowable<IpApiBean> {
        return createFlowable { emitter ->
            runCatching { locateServiceInner.ipApiJsonWithoutCache().blockingFirst() }
                .onFailure {
                    L.wtf("ipApiBean without cache by http://ip-api.com/json >>> ${it.stackTraceToString()}")
                }
                .getOrNull()
                .also { L.d("ipApiBean without cache by http://ip-api.com/json >>> $it") }
                ?.let {
                    emitter.onNext(it)
                    emitter.onComplete()
                    return@createFlowable
                }

            runCatching { locateServiceInner.ipJsonWithoutCache().blockingFirst().toIpApiBean() }
                .onFailure {
                    L.wtf("ipApiBean without cache by svc ip.json >>> ${it.stackTraceToString()}")
                }
                .getOrNull()
                .also { L.d("ipApiBean without cache by svc ip.json >>> $it") }
                ?.let {
                    emitter.onNext(it)
                    emitter.onComplete()
                    return@createFlowable
                }

            emitter.onNext(createEmptyIpApiBean())
            emitter.onComplete()
        }
    }
}
