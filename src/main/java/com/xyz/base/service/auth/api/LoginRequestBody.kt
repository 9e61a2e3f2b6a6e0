/*
 * Builds a request body whose content comes entirely from SvcSecInstance.get_login_param for the
 * given product code, written as UTF-8 plain text.
 */
package com.xyz.base.service.auth.api

import com.xyz.base.service.svc.SvcSecInstance
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.BufferedSink

class LoginRequestBody(private val productCode: String) : RequestBody() {
    override fun contentType(): MediaType? {
        return "text/plain".toMediaTypeOrNull()
    }

    override fun writeTo(sink: BufferedSink) {
        // Building the parameters is left to get_login_param; nothing else is added here.
        val e = SvcSecInstance.get().get_login_param(productCode)
        sink.writeUtf8(e)
    }

    override fun toString(): String {
        return "productCode:$productCode"
    }
}
