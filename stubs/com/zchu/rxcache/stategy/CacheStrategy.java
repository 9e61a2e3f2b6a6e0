// Stand-in for the RxCache library (com.zchu.rxcache), which no registry serves here: only the
// members the library calls, with real memory and disk caching (disk through DiskLruCache).
package com.zchu.rxcache.stategy;

import com.zchu.rxcache.CacheTarget;
import com.zchu.rxcache.RxCache;
import com.zchu.rxcache.RxCacheHelper;
import com.zchu.rxcache.data.CacheResult;
import com.zchu.rxcache.data.ResultFrom;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.Observable;

import java.lang.reflect.Type;

import org.reactivestreams.Publisher;

/** The plain strategies. */
public final class CacheStrategy {
    private CacheStrategy() {
    }

    /** The cached answer only; nothing when none is stored. */
    public static IStrategy onlyCache() {
        return new Base() {
            @Override
            public <T> Observable<CacheResult<T>> execute(RxCache rxCache, String key, Observable<T> source, Type type) {
                return RxCacheHelper.loadCache(rxCache, key, type, true);
            }
        };
    }

    /** The remote answer only, saved for later. */
    public static IStrategy onlyRemote() {
        return new Base() {
            @Override
            public <T> Observable<CacheResult<T>> execute(RxCache rxCache, String key, Observable<T> source, Type type) {
                return RxCacheHelper.loadRemote(rxCache, key, source, CacheTarget.MemoryAndDisk, false);
            }
        };
    }

    /** The cached answer first, if any, then the remote one, which is saved. */
    public static IStrategy cacheAndRemote() {
        return new Base() {
            @Override
            public <T> Observable<CacheResult<T>> execute(RxCache rxCache, String key, Observable<T> source, Type type) {
                return Observable.concat(RxCacheHelper.<T>loadCache(rxCache, key, type, true),
                        RxCacheHelper.loadRemote(rxCache, key, source, CacheTarget.MemoryAndDisk, false));
            }
        };
    }

    /** The remote answer, not saved. */
    public static IStrategy none() {
        return new Base() {
            @Override
            public <T> Observable<CacheResult<T>> execute(RxCache rxCache, String key, Observable<T> source, Type type) {
                return source.map(t -> new CacheResult<>(ResultFrom.Remote, key, t, System.currentTimeMillis()));
            }
        };
    }

    private abstract static class Base implements IStrategy {
        @Override
        public <T> Publisher<CacheResult<T>> flow(RxCache rxCache, String key, Flowable<T> source, Type type) {
            return execute(rxCache, key, source.toObservable(), type).toFlowable(BackpressureStrategy.BUFFER);
        }
    }
}
