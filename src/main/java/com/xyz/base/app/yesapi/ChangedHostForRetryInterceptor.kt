/*
 * Retries a failed OkHttp call against other hosts registered for the original request's host.
 * intercept makes the first attempt and returns on success; otherwise it hands the result to
 * tryRetry, which advances one host index per recursive call. The host lists and the optional veto
 * predicate live in the companion, so all instances share them, and they can be changed at runtime
 * through YesApi.Companion extensions.
 */
package com.xyz.base.app.yesapi

import android.net.Uri
import com.xyz.base.utils.L
import okhttp3.Interceptor
import okhttp3.Response
import java.util.concurrent.ConcurrentHashMap

/**
 * 自动匹配 host 进行重试的拦截器
 *
 * 在正常重试以外，会在发生异常或 5xx 错误等非成功时，依次发起对其他 host 的重试
 */
class ChangedHostForRetryInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        // 执行第一次访问
        val (response, caughtEx) = runCatching { chain.proceed(chain.request()) }
            .fold(onSuccess = { it to null }, onFailure = { null to it })

        if (response?.isSuccessful == true) return response

        // When the first attempt threw and the registered predicate returns true, the exception is
        // rethrown and no other host is tried.
        if (caughtEx != null && retryInterceptor?.invoke(caughtEx) == true) throw caughtEx

        L.d("First processed >>> $response, $caughtEx")

        return tryRetry(
            chain,
            host = getRetryHostList(chain.request().url.host),
            response = response,
            throwable = caughtEx
        )
    }

    /**
     * 对其他 host 的重试
     */
    private fun tryRetry(
        chain: Interceptor.Chain,
        index: Int = 0,
        host: List<String>?,
        response: Response? = null,
        throwable: Throwable? = null
    ): Response {
        val request = chain.request()
        val url = request.url

        if (host.isNullOrEmpty()) {
            // 无需要重试的 Host 列表
            L.d("Retry host list is null or empty, do not retry.")
            // Exactly one of response and throwable is non-null, since both come from folding the
            // same runCatching, so the !! runs only when there is an exception to rethrow.
            return response ?: throw throwable!!
        }

        L.d("Retry index >>> $index, [${host.joinToString()}]")

        // 替换域名
        val anotherHost = host.getOrNull(index)
        if (anotherHost == null) {
            L.d("All hosts are retried, exit retry.")
            return response ?: throw throwable!!
        }

        // The previous failed response is closed before proceeding again, which OkHttp requires
        // when an interceptor calls proceed more than once.
        response?.close()

        // encodedAuthority replaces both host and port, so a list entry may carry its own port (the
        // decoded form would escape its ':'). Path and query come from the original request.
        val newRequestUrl = Uri.parse(url.toString()).buildUpon()
            .encodedAuthority(anotherHost)
            .build().toString()

        // 使用新的域名重试
        val newRequest = request.newBuilder().url(newRequestUrl).build()

        L.d("Try to retry[$index] >>> $newRequest")

        val (newResponse, newEx) = runCatching { chain.proceed(newRequest) }
            .fold(onSuccess = { it to null }, onFailure = { null to it })

        L.d("Retry processed >>> $newResponse, $newEx")

        // For example, host a.com with list [b.com, c.com:8080], where both fail, tries b.com and
        // then c.com:8080; index 2 is then past the end, and c.com's response or exception is
        // returned.
        if (newResponse?.isSuccessful == true) {
            L.d("Retry success, return response.")
            return newResponse
        } else {
            // 进入下一轮尝试，下一轮在继续重试前会关闭该响应
            return tryRetry(
                chain,
                index = index + 1,
                host = host,
                response = newResponse,
                throwable = newEx
            )
        }
    }

    companion object {
        private var retryInterceptor: ((Throwable) -> Boolean)? = null
        private val mRetryHostList = ConcurrentHashMap<String, List<String>>()

        /**
         * Lookup uses the exact host string, so an unregistered host yields an empty list and no
         * retry.
         */
        fun getRetryHostList(host: String): List<String> {
            return synchronized(ChangedHostForRetryInterceptor::class.java) {
                mRetryHostList[host].orEmpty()
            }
        }

        fun setRetryHostList(host: String, list: List<String>) {
            synchronized(ChangedHostForRetryInterceptor::class.java) {
                mRetryHostList[host] = list
            }
        }

        fun YesApi.Companion.getRetryHostList(host: String) = Companion.getRetryHostList(host)

        fun YesApi.Companion.setRetryHostList(host: String, list: List<String>) =
            Companion.setRetryHostList(host, list)

        fun YesApi.Companion.setRetryInterceptor(block: ((Throwable) -> Boolean)?) {
            retryInterceptor = block
        }
    }

}
