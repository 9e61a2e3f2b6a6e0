/*
 * Wraps a throwable with the URL it came from, passing message and stack trace through to the
 * cause and appending a tag built from the URL path.
 */
package com.xyz.base.app.yesapi

import android.net.Uri
import com.xyz.base.utils.L

class ErrWrapper(val url: String, causeEx: Throwable) : Error(causeEx) {

    fun get(): Throwable = cause!!

    override val message: String?
        get() = "${cause?.message} —— $pathTag"

    override fun getLocalizedMessage(): String = cause?.localizedMessage ?: ""

    override fun printStackTrace() {
        L.wtf("PrintStackTrace from ${this::class.java.simpleName}")
        cause?.printStackTrace() ?: super.printStackTrace()
    }

    override fun toString(): String = message ?: ""

    /**
     * For example, path /api/v1/user gives [_api_v1_user].
     */
    private val pathTag: String
        get() = try {
            val uri = Uri.parse(url)
            "[${uri.path?.replace("/", "_")}]"
        } catch (e: Exception) {
            url
        }

}
