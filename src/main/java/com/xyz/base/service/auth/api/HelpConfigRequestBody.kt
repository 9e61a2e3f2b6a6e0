/*
 * Builds a request body that joins the given code and product with the device MAC into a
 * query-style string, encrypts it with encrypt_requeset and writes the result as UTF-8 plain text.
 */
package com.xyz.base.service.auth.api

import com.xyz.base.service.svc.SvcSecInstance
import com.xyz.base.utils.DeviceUtil
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.BufferedSink

class HelpConfigRequestBody constructor(
    private val code: String,
    private val product: String,
) : RequestBody() {
    override fun contentType(): MediaType? {
        return "text/plain".toMediaTypeOrNull()
    }

    override fun writeTo(sink: BufferedSink) {
        // The MAC is fetched on every write, and no serial is included in this payload.
        val e = SvcSecInstance.get().encrypt_requeset(
            "code=$code" +
                    "&product=$product" +
                    "&mac=${DeviceUtil.getMac()}"
        )
        sink.writeUtf8(e)
    }

    override fun toString(): String {
        return "code:${code}, product:${product}"
    }
}
