/*
 * Builds a request body that carries only the device MAC and the SvcSecInstance serial, encrypted
 * with encrypt_requeset and written as UTF-8 plain text.
 */
package com.xyz.base.service.auth.api

import com.xyz.base.service.svc.SvcSecInstance
import com.xyz.base.utils.DeviceUtil
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.BufferedSink

class EmptyRequestBody : RequestBody() {
    /**
     * Built on first use, so the MAC and serial are read once per instance; later writes and
     * toString reuse the same string.
     */
    private val payload: String by lazy {
        "mac=${DeviceUtil.getMac()}" +
                "&sn=${SvcSecInstance.sn}"
    }

    override fun contentType(): MediaType? {
        return "text/plain".toMediaTypeOrNull()
    }

    override fun writeTo(sink: BufferedSink) {
        val e = SvcSecInstance.get().encrypt_requeset(payload)
        sink.writeUtf8(e)
    }

    override fun toString(): String {
        return "payload: $payload"
    }
}
