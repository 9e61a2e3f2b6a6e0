/*
 * An OkHttp text/plain request body whose payload SvcSecInstance builds from the token, id and
 * product.
 */
package com.xyz.base.service.live.api

import com.xyz.base.service.svc.SvcSecInstance
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.BufferedSink

/**
 * title: 分类Request构建
 */
class CatgRequestBody(private val token: String, private val id: String, private val product: String) :
    RequestBody() {
    override fun contentType(): MediaType? {
        return "text/plain".toMediaTypeOrNull()
    }

    override fun writeTo(sink: BufferedSink) {
        // The payload is built inside writeTo, so each write of the body, including a retried one,
        // builds it again.
        val s = SvcSecInstance.get().get_channel_category_param(token, id, product)
        sink.writeUtf8(s)
    }

    override fun toString(): String {
        return "token:$token, id:$id, product:$product"
    }
}
