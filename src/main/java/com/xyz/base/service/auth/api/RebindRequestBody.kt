/*
 * Builds a request body that joins a password or auth code with the device MAC and SvcSecInstance
 * serial as pwd, mac and sn fields, encrypts the string with encrypt_requeset and writes it as
 * UTF-8 plain text.
 */
package com.xyz.base.service.auth.api

import com.xyz.base.service.svc.SvcSecInstance
import com.xyz.base.utils.DeviceUtil
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.BufferedSink

class RebindRequestBody(
    private val passwordOrAuthCode: String,
) : RequestBody() {
    override fun contentType(): MediaType? {
        return "text/plain".toMediaTypeOrNull()
    }

    override fun writeTo(sink: BufferedSink) {
        // The single constructor value goes under the pwd key, whether it is a password or an auth
        // code.
        val e = SvcSecInstance.get().encrypt_requeset(
            "pwd=${passwordOrAuthCode}" +
                    "&mac=${DeviceUtil.getMac()}" +
                    "&sn=${SvcSecInstance.sn}"
        )
        sink.writeUtf8(e)
    }

    override fun toString(): String {
        return "pWd:${passwordOrAuthCode}"
    }
}
