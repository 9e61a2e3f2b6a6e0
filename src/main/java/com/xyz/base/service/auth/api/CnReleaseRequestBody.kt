/*
 * Builds an OkHttp request body that joins the device MAC, the SvcSecInstance serial, and the
 * caller's IP, country and VPN flag into one query-style string. The string is passed through
 * encrypt_requeset and written as UTF-8 text/plain.
 */
package com.xyz.base.service.auth.api

import com.xyz.base.service.svc.SvcSecInstance
import com.xyz.base.utils.DeviceUtil
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.BufferedSink

data class CnReleaseRequestBody constructor(
    private val ip: String,
    /** 国家码 */
    private val country: String,
    /** 是否使用了VPN */
    private val vpn: Boolean,

    ) : RequestBody() {
    override fun contentType(): MediaType? {
        return "text/plain".toMediaTypeOrNull()
    }

    /**
     * The MAC and serial are read each time writeTo runs, not when the body is constructed.
     */
    override fun writeTo(sink: BufferedSink) {
        val e = SvcSecInstance.get().encrypt_requeset(
            "mac=${DeviceUtil.getMac()}" +
                    "&sn=${SvcSecInstance.sn}" +
                    "&ip=$ip" +
                    "&country=${country}" +
                    "&vpn=${vpn}"
        )
        sink.writeUtf8(e)
    }
}
