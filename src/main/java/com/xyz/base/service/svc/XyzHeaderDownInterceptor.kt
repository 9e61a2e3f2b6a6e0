/*
 * Copies each outgoing request without four header names and passes the copy on; the response
 * comes back untouched.
 */
package com.xyz.base.service.svc

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Network interceptor: takes the library's own control headers, which the interceptors before it
 * read, off the request before it goes on the wire.
 */
class XyzHeaderDownInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().newBuilder()
        // removeHeader drops every value of a name and ignores names that are absent.
        CONTROL_HEADERS.forEach { builder.removeHeader(it) }
        return chain.proceed(builder.build())
    }

    companion object {
        private val CONTROL_HEADERS =
            listOf(BlockCheckInterceptor.IGNORE_CHECK_HEADER_K, "Yes-Retry", "ip", "port")
    }
}
