/*
 * Implements an RxCache strategy that serves the cached value when present and otherwise loads
 * from the remote source, saving the result to memory and disk. Whenever the emitted result did
 * not come from the remote and is older than the timeout, it starts a background refresh through
 * CacheUpdater. The emitted item is always the one found first; the refresh only updates storage
 * for later reads.
 */
package com.xyz.base.service.rxcache

import com.xyz.base.utils.L
import com.zchu.rxcache.CacheTarget
import com.zchu.rxcache.RxCache
import com.zchu.rxcache.RxCacheHelper
import com.zchu.rxcache.data.CacheResult
import com.zchu.rxcache.data.ResultFrom
import com.zchu.rxcache.stategy.IStrategy
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Observable
import org.reactivestreams.Publisher
import java.lang.reflect.Type

/**
 * 先查缓存，等不到再查远程，只要不是远程加载的数据，时间超时后也主动去远程刷新数据
 */
class OnlyCacheTimeoutStrategy(private val timeout: Long = DEFAULT_TIMEOUT) : IStrategy {

    companion object {
        /**
         * One hour in milliseconds.
         */
        const val DEFAULT_TIMEOUT = 3600 * 1000L
    }

    override fun <T : Any> flow(rxCache: RxCache, key: String, source: Flowable<T>, type: Type): Publisher<CacheResult<T>> {
        val observable = source.toObservable()
        return execute(rxCache, key, observable, type).toFlowable(BackpressureStrategy.BUFFER)
    }

    override fun <T : Any> execute(rxCache: RxCache, key: String, source: Observable<T>, type: Type): Observable<CacheResult<T>> {
        @Suppress("UNCHECKED_CAST")
        return RxCacheHelper.loadCache<T>(rxCache, key, type, true)
                .switchIfEmpty(RxCacheHelper.loadRemote(rxCache, key, source, CacheTarget.MemoryAndDisk, false)
                        as Observable<CacheResult<T>>)
                .map {
                    val nowTime = System.currentTimeMillis()
                    // Example: with the default 3,600,000 ms, a cached entry stamped 3,700,000 ms
                    // before now triggers a refresh, while one stamped exactly 3,600,000 ms before
                    // does not.
                    if (it.from != ResultFrom.Remote && nowTime - it.timestamp > timeout) {
                        L.v("Cache[$key] is expired(currentTimeMillis:$nowTime > timestamp:${it.timestamp}). Update it!")
                        CacheUpdater.updateCache(rxCache, key, source)
                    }
                    it
                }
    }
}
