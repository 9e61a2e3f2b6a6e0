/*
 * Forces Accept-Encoding: identity on each request; header() replaces any value already set, such
 * as gzip.
 */
package com.xyz.base.app.yesapi

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Network interceptor asking the server for an unencoded body.
 */
class NoGzipInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(chain.request().newBuilder().header("Accept-Encoding", "identity").build())
}
