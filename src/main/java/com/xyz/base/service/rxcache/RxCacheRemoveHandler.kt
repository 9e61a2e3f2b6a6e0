/*
 * Serves as a proxy handler: for any call it builds a key from the method's Cache prefix or name
 * plus its indexed arguments. It then removes that entry from the shared RxCache and stops any
 * pending refresh or save under that key; the call always returns null.
 */
package com.xyz.base.service.rxcache

import com.xyz.base.utils.L
import com.zchu.rxcache.RxCacheHelper
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method

/**
 * 用于移出接口对应的RxCache键的方法拦截器
 */
class RxCacheRemoveHandler : InvocationHandler {

    override fun invoke(proxy: Any?, method: Method?, args: Array<Any?>?): Any? {
        val key = try {
            val annotation = method?.getAnnotation(Cache::class.java)
            var key = annotation?.cachePrefix
            if (key == null) key = method?.name
            if (key == null || key.isBlank()) key = method?.name
            key
        } catch (e: Throwable) { method?.name }
        val params = args?.withIndex()?.joinToString { "${it.index}=${it.value}" }
        // Example: prefix "list" with args 3 and "a" gives "list(0=3, 1=a)"; null args give
        // "list(null)" and an empty array gives "list()".
        val removeKey = "$key($params)"

        val result = RxCacheHolder.INSTANCE.remove(removeKey)
        val stopCacheUpdateSuccess = CacheUpdater.cancelUpdate(removeKey)
        val stopCacheSaveSuccess = RxCacheHelper.cacnelSave(removeKey)
        L.v("Remove api cache[$removeKey] $result, cancelUpdate: $stopCacheUpdateSuccess, canelSave: $stopCacheSaveSuccess")

        return null
    }
}
