/*
 * Request body sent as text/plain, whose payload is the given string encrypted through
 * SvcSecInstance.
 */
package com.xyz.base.service.svc

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.BufferedSink

class SvcSecEncryptRequestBody(private val content: String) : RequestBody() {
    override fun contentType(): MediaType? = "text/plain".toMediaTypeOrNull()

    /**
     * Encrypts on every write, so a body written twice is encrypted twice. The call blocks until
     * SvcSecInstance holds an instance.
     */
    override fun writeTo(sink: BufferedSink) {
        val encryptContent = SvcSecInstance.get().encrypt_requeset(content)
        sink.writeUtf8(encryptContent)
    }

    override fun toString(): String {
        return "content:$content"
    }
}
