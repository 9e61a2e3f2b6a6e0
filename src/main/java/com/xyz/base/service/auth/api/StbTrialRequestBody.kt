/*
 * Builds a trial-registration request body by asking SvcSecInstance.get_register_param for
 * parameters with the fixed argument "trail" and writing them as UTF-8 plain text.
 */
package com.xyz.base.service.auth.api

import com.xyz.base.service.svc.SvcSecInstance
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.BufferedSink

class StbTrialRequestBody : RequestBody() {
    override fun contentType(): MediaType? {
        return "text/plain".toMediaTypeOrNull()
    }

    override fun writeTo(sink: BufferedSink) {
        val e = SvcSecInstance.get().get_register_param("trail")
        sink.writeUtf8(e)
    }

    override fun toString(): String {
        // Calls get_register_param again rather than reusing a stored value.
        return "trail[${SvcSecInstance.get().get_register_param("trail")}]"
    }
}
