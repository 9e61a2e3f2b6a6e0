/*
 * Keeps one RxCache in a static field that every caller reads after init has run.
 */
package com.xyz.base.service.rxcache

import android.content.Context
import com.zchu.rxcache.RxCache
import java.io.File

/**
 * The one RxCache of the services: memory plus a disk cache under the app's cache folder.
 */
class RxCacheHolder {
    companion object {
        @JvmStatic
        lateinit var INSTANCE: RxCache
            /**
             * Reading it before the first init throws, as any unset lateinit does.
             */
            private set

        /**
         * Runs at every start-up step that needs the cache; only the first call builds it.
         */
        @JvmStatic
        @Synchronized
        fun init(context: Context) {
            // Together with @Synchronized this builds one cache even for concurrent first calls;
            // later contexts are ignored.
            if (this::INSTANCE.isInitialized) return
            INSTANCE = RxCache.Builder()
                .diskDir(File(context.cacheDir, "svc_rx_cache"))
                .build()
        }
    }
}
