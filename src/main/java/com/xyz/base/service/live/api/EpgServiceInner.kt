/*
 * Retrofit declarations of the two guide endpoints, both sent as POST with a text/plain body and
 * the COMMON decrypt type in their RequestConfig.
 */
package com.xyz.base.service.live.api

import com.xyz.base.service.live.bean.ScreenBean
import com.xyz.base.service.live.bean.SvcEpgBean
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

interface EpgServiceInner {

    /**
     * 获取节目单
     */
    @RequestConfig(buzCodeType = BuzCodeType.UNKNOWN, decryptType = DecryptType.COMMON)
    @Headers("Content-type:text/plain;charset=UTF-8")
    @POST("/api/aaa/live/epg")
    fun getEpg(
        @Query("tvNo") tvNo: String, @Body requestBody: RequestBody
    ): Flowable<RESULT<List<SvcEpgBean>>>

    @RequestConfig(buzCodeType = BuzCodeType.UNKNOWN, decryptType = DecryptType.COMMON)
    @Headers("Content-type:text/plain;charset=UTF-8")
    @POST("/api/aaa/live/screen")
    fun screen(
        @Query("proCode") proCode: String,
        @Query("areaCode") areaCode: String,
        @Query("model") model: String,
        @Body requestBody: RequestBody
    ): Flowable<RESULT<List<ScreenBean>>>
}
