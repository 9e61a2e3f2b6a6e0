// Stand-in for the RxCache library (com.zchu.rxcache), which no registry serves here: only the
// members the library calls, with real memory and disk caching (disk through DiskLruCache).
package com.zchu.rxcache.stategy;

import com.zchu.rxcache.RxCache;
import com.zchu.rxcache.data.CacheResult;

import io.reactivex.Flowable;

import java.lang.reflect.Type;

import org.reactivestreams.Publisher;

/** How a Flowable source and the cache are combined. */
public interface IFlowableStrategy {
    <T> Publisher<CacheResult<T>> flow(RxCache rxCache, String key, Flowable<T> source, Type type);
}
