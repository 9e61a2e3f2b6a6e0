/*
 * Builds a request body whose whole content is produced by SvcSecInstance.get_register_param from
 * the auth code and written as UTF-8 plain text.
 */
package com.xyz.base.service.auth.api

import com.xyz.base.service.svc.SvcSecInstance
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.BufferedSink

class RegisterRequestBody(private val authCode: String) : RequestBody() {
    override fun contentType(): MediaType? {
        return "text/plain".toMediaTypeOrNull()
    }

    override fun writeTo(sink: BufferedSink) {
        // StbTrialRequestBody calls this same method with a fixed argument.
        val e = SvcSecInstance.get().get_register_param(authCode)
        sink.writeUtf8(e)
    }

    override fun toString(): String {
        return "authCode:$authCode"
    }
}
