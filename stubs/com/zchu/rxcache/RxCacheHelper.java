// Stand-in for the RxCache library (com.zchu.rxcache), which no registry serves here: only the
// members the library calls, with real memory and disk caching (disk through DiskLruCache).
package com.zchu.rxcache;

import com.zchu.rxcache.data.CacheResult;
import com.zchu.rxcache.data.ResultFrom;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.util.concurrent.ConcurrentHashMap;

/** Reads from the cache and saves remote answers into it. */
public final class RxCacheHelper {
    private static final ConcurrentHashMap<String, Disposable> SAVES = new ConcurrentHashMap<>();

    private RxCacheHelper() {
    }

    /**
     * The stored answer (memory, then disk) with its save time. A miss or a read error is an
     * error, or nothing at all when needEmpty.
     */
    public static <T> Observable<CacheResult<T>> loadCache(RxCache rxCache, String key, Type type, boolean needEmpty) {
        Observable<CacheResult<T>> observable = Observable.defer(() -> {
            // This stub ignores the type argument and returns whatever Java deserialization
            // yields, whereas the RxCache library hands the Type to its disk converter to rebuild
            // the stored value.
            CacheResult<T> result = rxCache.load(key);
            if (result == null) return Observable.error(new IllegalStateException("No cache for " + key));
            return Observable.just(result);
        });
        return needEmpty ? observable.onErrorResumeNext(Observable.empty()) : observable;
    }

    /**
     * Each remote answer, saved into target in the background. An error is passed on, or ends the
     * stream quietly when needEmpty.
     */
    public static <T> Observable<CacheResult<T>> loadRemote(RxCache rxCache, String key, Observable<T> source,
                                                            CacheTarget target, boolean needEmpty) {
        Observable<CacheResult<T>> observable = source.map(t -> {
            Disposable save = Completable.fromAction(() -> rxCache.save(key, t, target))
                    .subscribeOn(Schedulers.io())
                    .doFinally(() -> SAVES.remove(key))
                    .subscribe(() -> { }, Throwable::printStackTrace);
            if (!save.isDisposed()) SAVES.put(key, save);
            return new CacheResult<>(ResultFrom.Remote, key, t, System.currentTimeMillis());
        });
        return needEmpty ? observable.onErrorResumeNext(Observable.empty()) : observable;
    }

    /** Cancels a save still pending for the key; true when there was one. */
    public static boolean cacnelSave(String key) {
        Disposable save = SAVES.remove(key);
        if (save == null || save.isDisposed()) return false;
        save.dispose();
        return true;
    }
}
