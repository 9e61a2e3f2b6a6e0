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

        var request = requestBuilder
            .build()

        return chain.proceed(request)
    }
}
