/*
 * Runs background remote reloads into an RxCache, allowing at most one live reload per key, and
 * lets callers cancel them. Each reload's subscription is kept under its key in a concurrent map:
 * updateCache stores it and cancelUpdate removes and disposes it. The Observable overload is
 * synchronized, so two callers cannot both pass the check for the same key.
 */
package com.xyz.base.service.rxcache

import com.zchu.rxcache.CacheTarget
import com.zchu.rxcache.RxCache
import com.zchu.rxcache.RxCacheHelper
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.ConcurrentHashMap

object CacheUpdater {
    private val cacheDisposableMap by lazy { ConcurrentHashMap<String, Disposable>() }
    private val scheduler: Scheduler by lazy { Schedulers.io() }

    fun updateCache(rxCache: RxCache, key: String, source: Flowable<*>) {
        @Suppress("UNCHECKED_CAST")
        val observable = source.toObservable() as Observable<Any>
        updateCache(rxCache, key, observable)
    }

    /**
     * Returns true only when a mapped subscription was still live and got disposed; an absent or
     * finished one gives false, though its entry is removed either way.
     */
    fun cancelUpdate(key: String) =
            cacheDisposableMap.remove(key)?.takeUnless { it.isDisposed }?.run {
                dispose()
            } != null

    @Synchronized
    fun updateCache(rxCache: RxCache, key: String, source: Observable<*>) {
        val disposable = cacheDisposableMap[key]
        // Skip only while an earlier update for this key is still running
        val running = disposable?.isDisposed == false
        // Load errors become an empty completion, so a failed refresh leaves the stored value
        // untouched and the finished subscription lets the next call for this key start again.
        if (!running) {
            @Suppress("UNCHECKED_CAST")
            val newDisposable = RxCacheHelper.loadRemote(rxCache, key, source as Observable<Any>, CacheTarget.MemoryAndDisk, true)
                    .onErrorResumeNext(Observable.empty())
                    .subscribeOn(scheduler)
                    .subscribe()
            cacheDisposableMap[key] = newDisposable
        }
    }
}
