/*
 * Builds a request body that sends the auth code, device MAC, SvcSecInstance serial and user type
 * as auCode, mac, sn and userType fields, encrypted with encrypt_requeset and written as UTF-8
 * plain text.
 */
package com.xyz.base.service.auth.api

import com.xyz.base.service.svc.SvcSecInstance
import com.xyz.base.utils.DeviceUtil
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.BufferedSink

class StbRegisterRequestBody(
    private val authCode: String, private val userType: Int = 0
) : RequestBody() {
    override fun contentType(): MediaType? {
        return "text/plain".toMediaTypeOrNull()
    }

    override fun writeTo(sink: BufferedSink) {
        val e = SvcSecInstance.get().encrypt_requeset(
            "auCode=${authCode}" + "&mac=${DeviceUtil.getMac()}" + "&sn=${SvcSecInstance.sn}" + "&userType=${userType}"
        )
        sink.writeUtf8(e)
    }

    override fun toString(): String {
        return "authCode:${authCode}, userType:${userType}"
    }
}
