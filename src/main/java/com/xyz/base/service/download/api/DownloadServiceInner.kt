/*
 * Retrofit declaration of the dispatch POST, with device identifiers sent as query parameters and
 * the encrypted form string sent as a plain-text body.
 */
package com.xyz.base.service.download.api

import com.xyz.base.service.download.bean.DownloadDispatchBean
import com.xyz.base.service.svc.BuzCodeType
import com.xyz.base.service.svc.DecryptType
import com.xyz.base.service.svc.RESULT
import com.xyz.base.service.svc.RequestConfig
import io.reactivex.Flowable
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

interface DownloadServiceInner {

    /**
     * The annotation tags this call with a business code and a decryption mode, and it is separate
     * from the Retrofit annotations below.
     */
    @RequestConfig(
        buzCodeType = BuzCodeType.DL_DISPATCH_V2,
        decryptType = DecryptType.COMMON
    )
    /**
     * Declares the body as plain UTF-8 text to match the form string built by DownloadServiceImpl.
     */
    @Headers("Content-type:text/plain;charset=UTF-8")
    @POST("/api/p/file/v1/dispatch")
    fun dispatch(
        @Query("mac") mac: String,
        @Query("acode") acode: String,
        @Query("devicemodel") devicemodel: String,
        @Query("isp") isp: String,
        @Body body: RequestBody
    ): Flowable<RESULT<DownloadDispatchBean>>
}
