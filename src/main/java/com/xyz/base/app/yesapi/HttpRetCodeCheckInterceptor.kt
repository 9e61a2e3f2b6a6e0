/*
 * Rejects replies outside 200..299 as HttpException.
 */
package com.xyz.base.app.yesapi

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Turns a final answer outside 2xx into an HttpException, after closing it.
 */
class HttpRetCodeCheckInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        if (!response.isSuccessful) {
            // Closing releases the body and its connection; the exception reads only code, message
            // and URL, which need no body.
            response.close()
            throw HttpException(response)
        }
        return response
    }
}
