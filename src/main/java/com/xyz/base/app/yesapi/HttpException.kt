/*
 * IOException for a non-2xx reply whose message reads like "HTTP 404 Not Found: <url>", keeping
 * the status code for code().
 */
package com.xyz.base.app.yesapi

import java.io.IOException
import okhttp3.Response

/**
 * The server answered with an HTTP status outside 2xx.
 */
class HttpException(response: Response) :
    IOException("HTTP ${response.code} ${response.message}: ${response.request.url}") {
    private val code = response.code

    fun code(): Int = code
}
