/*
 * Works as a dynamic-proxy handler that turns each call on a service interface into a Flowable.
 * The Flowable gets the service from YesApi for the current base URL, retries some network
 * failures after a one-second delay and passes the result through an RxCache transform. Before
 * each retry it calls UrlManager.next and rebuilds the service. The method's Cache annotation
 * chooses the cache strategy and key prefix. The target method must return a Flowable.
 */
package com.xyz.base.service

import android.app.Application
import com.google.gson.reflect.TypeToken
import com.xyz.base.app.rx.retryWithDelay
import com.xyz.base.app.yesapi.YesApi
import com.xyz.base.app.yesapi.doh.DoH
import com.xyz.base.service.rxcache.Cache
import com.xyz.base.service.rxcache.OnlyCacheTimeoutStrategy
import com.xyz.base.service.rxcache.RxCacheHolder
import com.xyz.base.service.rxcache.ServiceCacheStrategy
import com.xyz.base.service.svc.BadRequestException
import com.xyz.base.service.svc.BadResponseException
import com.xyz.base.service.svc.BlockCheckInterceptor
import com.xyz.base.service.svc.InvalidEncryptedResponseException
import com.xyz.base.service.svc.InvalidNetworkResponseException
import com.xyz.base.utils.L
import com.xyz.base.utils.NetworkUtils
import com.xyz.base.utils.kt.rootCause
import com.zchu.rxcache.stategy.CacheStrategy
import com.zchu.rxcache.stategy.IStrategy
import io.reactivex.Flowable
import java.io.IOException
import java.io.InterruptedIOException
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.net.SocketTimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max

class ServiceHandler<T>(
  private val application: Application,
  private val serviceClz: Class<T>,
  private val baseUrl: (() -> String?)? = null,
  private val retry: Int = 3
) : InvocationHandler {

  /**
   * A supplied baseUrl wins, and UrlManager.current is used only when baseUrl is absent or returns
   * null; the lock is the class object, shared by every handler instance.
   */
  private fun url() = synchronized(ServiceHandler::class.java) {
    baseUrl?.invoke() ?: UrlManager.current(serviceClz)
  }

  /**
   * Reset and fetch run under the same class-wide lock, so another handler's url or svc call
   * cannot run between them.
   */
  private fun svc(reset: Boolean = false) =
    synchronized(ServiceHandler::class.java) {
      if (reset) YesApi.reset(serviceClz)
      YesApi.with(url()).get(serviceClz)
    }

  override fun invoke(proxy: Any?, method: Method?, args: Array<out Any>?): Any? {
    // One AtomicBoolean per invoke is shared by every resubscription, so each attempt after the
    // first sees it set.
    var flowable = Flowable.just(AtomicBoolean(false))
      .flatMap { attempted ->
        // the flag is false only on the first attempt; later attempts reset the service
        val isRetry = attempted.get()
        if (!isRetry) {
          attempted.set(true)
        } else {
          L.v("重试请求，切换Url: ${UrlManager.next(serviceClz)}")
        }
        val call: Any?
        if (args != null && args.isNotEmpty()) {
          call = method?.invoke(svc(isRetry), *args)
        } else {
          call = method?.invoke(svc(isRetry))
        }
        // Any other return type makes this cast throw ClassCastException, which the retry
        // predicate does not retry.
        call as Flowable<*>
      }
    if (retry > 0) {
      // Retries are the larger of URL count and retry, e.g. 2 URLs with retry 3 allow 3 retries.
      flowable = flowable.retryWithDelay(
        maxRetries = max(UrlManager.urlSize(serviceClz), retry),
        retryDelayMillis = 1000L,
        func = {
          val throwable = if (it is BadRequestException) {
            // A BadRequestException is judged by its root cause. SocketTimeoutException is tested
            // before its superclass InterruptedIOException, so timeouts are retried while other
            // interrupted I/O is not.
            it.rootCause ?: it
          } else it
          val result = when (throwable) {
            is SocketTimeoutException -> true
            is InvalidEncryptedResponseException -> false
            is InvalidNetworkResponseException -> false

            is BadResponseException -> false

            is InterruptedIOException -> false
            is BlockCheckInterceptor.BlockCheckException -> false
            is DoH.DOHFailException -> false

            is IOException -> true
            else -> false
          }
          L.d("retry throwable >>> $throwable -> $result")
          result
        }
      )
    }

    // With no annotation this yields null, which the later when maps to CacheStrategy.none().
    val serviceCacheStrategy = try {
      method?.getAnnotation(Cache::class.java)?.strategy
    } catch (e: Throwable) {
      ServiceCacheStrategy.None
    }
    val strategyParams: Array<String> = try {
      method?.getAnnotation(Cache::class.java)?.strategyParams ?: arrayOf()
    } catch (e: Throwable) {
      arrayOf()
    }
    val cachePrefix = try {
      (method?.getAnnotation(Cache::class.java)?.cachePrefix ?: method?.name)
        ?.let { if (it.isBlank()) method?.name else it }  // 空字符串时用method。name
    } catch (e: Throwable) {
      method?.name
    }
    // Arguments ("a", 2) give "arg0:a, arg1:2", and no arguments give null.
    val argsKey = args?.withIndex()?.joinToString { "arg${it.index}:${it.value}" }
    val vpnString =
      "vpn: ${NetworkUtils.isVPNOpened(application)}, proxy: ${NetworkUtils.isProxyEnabled(application)}"
    // VPN and proxy state are part of the key, so toggling either reads a separate cache entry.
    val key = "$cachePrefix($argsKey), $vpnString"
    val strategy: IStrategy = when (serviceCacheStrategy) {
      // The first parameter is parsed with toLong, so a non-numeric value throws from invoke; the
      // default is 3,600,000.
      ServiceCacheStrategy.OnlyCacheTimeout -> OnlyCacheTimeoutStrategy(
        timeout = strategyParams
          .firstOrNull()
          ?.toLong()
          ?: (60 * 60 * 1000L)
      )
      ServiceCacheStrategy.OnlyCache -> CacheStrategy.onlyCache()
      ServiceCacheStrategy.OnlyRemote -> CacheStrategy.onlyRemote()
      ServiceCacheStrategy.CacheAndRemote -> CacheStrategy.cacheAndRemote()
      else -> CacheStrategy.none()
    }
    // The map unwraps each cache result to its data, so subscribers see the plain value.
    return RxCacheHolder.INSTANCE
      .transformFlowable<Any>(
        key,
        object : TypeToken<Any>() {}.type,
        strategy
      )
      .let { flowable.compose(it) }
      .map { L.i("[RxCache] Data[$key - ${it.data}] loaded from ${it.from}"); it.data }
  }
}
