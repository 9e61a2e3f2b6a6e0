/*
 * Declares two Retrofit GET calls that each emit the RESULT envelope as a Flowable. Both are
 * tagged UNKNOWN and keep RequestConfig's other defaults, so their answers are not decrypted,
 * their return code is checked and their tag is not.
 */
package com.xyz.base.service.product.api

import com.xyz.base.service.product.bean.ProductBean
import com.xyz.base.service.svc.BuzCodeType
import com.xyz.base.service.svc.RESULT
import com.xyz.base.service.svc.RequestConfig
import io.reactivex.Flowable
import retrofit2.http.GET
import retrofit2.http.Query

interface ProductService {

    /**
     * 获取产品信息
     */
    @RequestConfig(buzCodeType = BuzCodeType.UNKNOWN)
    @GET("/api/pro/product/info")
    fun getProducts(@Query("productCode") productCode: String): Flowable<RESULT<List<ProductBean>>>

    /**
     * result is the Base64 of a JSON array [{"host": "...", "list": ["h1", ...]}]
     */
    @RequestConfig(buzCodeType = BuzCodeType.UNKNOWN)
    @GET("/api/pro/retry/hosts")
    fun getRetryHostsFileUrl(): Flowable<RESULT<String>>
}
