package com.xyz.base.app.yesapi

import okhttp3.Interceptor
import okhttp3.Response

class UserAgentInterceptor : Interceptor {
    private val mUserAgent by lazy { defaultUserAgent() }

    override fun intercept(chain: Interceptor.Chain): Response {
        val requestBuilder = chain.request().newBuilder()
        if (chain.request().headers.toMultimap().keys.firstOrNull { it.equals("user-agent", true) } == null) {
            requestBuilder.addHeader("User-Agent", mUserAgent)
        }

        // header() replaces every User-Agent value, so the request leaves with exactly one: the
        // caller's (its last), or mUserAgent.
        val request = requestBuilder
            .header("User-Agent", chain.request().header("User-Agent") ?: mUserAgent)
            .build()

        return chain.proceed(request)
    }
}
