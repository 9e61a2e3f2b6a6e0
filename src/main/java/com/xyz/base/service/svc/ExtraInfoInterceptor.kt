/*
 * Returns whatever the rest of the chain returns, so adding it to a client changes neither request
 * nor response.
 */
package com.xyz.base.service.svc

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Application interceptor placed right after BlockCheckInterceptor. Nothing in the library says
 * which extra information it adds, so it hands the request on as it is.
 */
class ExtraInfoInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(chain.request())
}
