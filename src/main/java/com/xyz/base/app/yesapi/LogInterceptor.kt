/*
 * Intercepts each request in the okhttp3 chain and writes a boxed, multi-line summary of it to the
 * L method chosen by level. The summary holds time, thread, duration, method, URL, headers,
 * bodies, status code and network or cache source. When L.isEnable is false, the request goes
 * straight through. A body is printed only if its media type counts as textual and its enable flag
 * is set. A printable response body is read once into memory and rebuilt, so both the log and the
 * caller can read it; on an IOException the message is logged and the exception rethrown.
 */
package com.xyz.base.app.yesapi

import com.xyz.base.utils.L
import java.io.IOException
import java.util.Date
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer

class LogInterceptor @JvmOverloads constructor(@LEVEL private val level: Int = V) : Interceptor {
    companion object {
        const val V = 0
        const val D = 1
        const val I = 2
        const val W = 3
        const val E = 4
        const val WTF = 5

        /**
         * A media type is printable if its type or subtype is in these lists, or its whole string
         * equals an entry in PRINTABLE_CONTENT_TYPE.
         */
        val PRINTABLE_TYPE = arrayOf("text")
        val PRINTABLE_SUBTYPE = arrayOf("json", "xml", "plain")
        val PRINTABLE_CONTENT_TYPE = arrayOf("application/x-www-form-urlencoded")
    }

    @Retention(AnnotationRetention.SOURCE)
    annotation class LEVEL

    private val logger = object : Logger {
        override fun onLog(log: String) {
            when (level) {
                V -> L.v(log)
                D -> L.d(log)
                I -> L.i(log)
                W -> L.w(log)
                E -> L.e(log)
                WTF -> L.wtf(log)
                else -> L.i(log)
            }
        }
    }

    var enablePrintRequestBody = true
    var enablePrintResponseBody = true

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        if (!L.isEnable) {
            return chain.proceed(chain.request())
        }

        val request = chain.request()
        val start = System.currentTimeMillis()
        try {
            val original = chain.proceed(request)
            var result = original

            val responseBody = original.body
            // responseBuilder feeds the log and newResponse feeds the caller, so each gets a
            // separate ResponseBody.
            var responseBuilder = original.newBuilder()
            val newResponse = original.newBuilder()
            if (responseBody != null && responseBody.isPrintable()) {
                val mediaType = responseBody.contentType()
                // This reads the whole body into memory; the original body cannot be read again
                // afterwards.
                val content = responseBody.bytes()

                // the body can only be read once, so the log and the caller each get their own copy
                responseBuilder = responseBuilder.body(content.toResponseBody(mediaType))
                result = newResponse.body(content.toResponseBody(mediaType)).build()
            }
            // When the body is not printable, responseBuilder still holds the original body, but
            // getResponseBody only reads its type and length, so the caller's stream stays unread.
            // The logged cost covers the whole chain, plus reading a printable body.
            logRequest(request, responseBuilder.build(), null, System.currentTimeMillis() - start)
            return result
        } catch (e: IOException) {
            logRequest(request, null, e, System.currentTimeMillis() - start)
            // The exception is rethrown after logging, so the interceptor never swallows failures.
            throw e
        }
    }

    private fun RequestBody.isPrintable() = enablePrintRequestBody && contentType()?.isPrintable() == true

    private fun ResponseBody.isPrintable() = enablePrintResponseBody && contentType()?.isPrintable() == true

    /**
     * For example, application/json passes on its subtype and text/html on its type. The third
     * check compares toString, which includes any parameters such as a charset.
     */
    private fun MediaType.isPrintable() = PRINTABLE_TYPE.contains(type) ||
            PRINTABLE_SUBTYPE.contains(subtype) ||
            PRINTABLE_CONTENT_TYPE.contains(toString())

    private fun getRequestBody(body: RequestBody?): String {
        if (body == null) {
            return "NONE"
        }
        return if (body.isPrintable()) {
            val buffer = Buffer()
            body.writeTo(buffer)
            // Newlines are stripped so the body fits on one log line.
            buffer.readUtf8().replace("\n", "").replace("\r", "")
        } else {
            "MediaType: ${body.contentType().toString()}   ContentLength: ${body.contentLength()}"
        }
    }

    private fun getResponseBody(body: ResponseBody?): String {
        if (body == null) {
            return "NONE"
        }
        return if (body.isPrintable()) {
            // string() consumes the body; this is why intercept passes a separate copy here.
            body.string().replace("\n", "").replace("\r", "")
        } else {
            "MediaType: ${body.contentType().toString()}   ContentLength: ${body.contentLength()}"
        }
    }

    private fun logRequest(request: Request, response: Response?, throwable: Throwable?, cost: Long) {
        // Locking on the class object keeps the lines of one request together even when several
        // instances log on different threads.
        synchronized(LogInterceptor::class.java) {
            doLog("┏ DATE: ${Date()}, TID: ${Thread.currentThread().id}, COST: ${cost}ms")
            doLog("┣ Request: (${request.method}) ${request.url}")
            doLog("┃    ┣ headers: ${request.headers.toString().lines().joinToString()}")
            doLog("┃    ┗ body: ${getRequestBody(request.body)}")
            if (response != null) {
                // Cache is true only when there is a cache response and no network response. A
                // conditional hit that has both shows Network: true, Cache: false.
                doLog("┗ Response: ${response.code}, Network: ${response.networkResponse != null}, Cache：${response.cacheResponse != null && response.networkResponse == null}")
                doLog("      ┣ headers: ${response.headers.toString().lines().joinToString()}")
                doLog("      ┗ body: ${getResponseBody(response.body)}")
            } else if (throwable != null) {
                doLog("┗ Exception: ${throwable.message}")
            }
        }
    }

    private fun doLog(log: String) {
        logger.onLog(log = log)
    }

    interface Logger {
        fun onLog(log: String)
    }
}
