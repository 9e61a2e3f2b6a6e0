/*
 * Declares Retrofit POST endpoints for data, heartbeat and OTA reporting, each taking an
 * already-built string body and returning a Flowable of the wrapped server result, with a
 * RequestConfig business code and fixed headers.
 */
package com.xyz.base.service.reporter.api

import com.xyz.base.service.reporter.bean.ResultBody
import com.xyz.base.service.svc.BuzCodeType
import com.xyz.base.service.svc.RESULT
import com.xyz.base.service.svc.RequestConfig
import io.reactivex.Flowable
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * uploadData and heardbeat post to the same path; they differ only in business code, in the extra
 * port header on uploadData and in the type query parameter on heardbeat.
 */
interface ReporterService {
    /**
     * 数据上报
     */
    @RequestConfig(buzCodeType = BuzCodeType.UPLOAD_DATA)
    @Headers("port:80", "xyz-force-coche:1800")
    @POST("/api/data/coll/put")
    fun uploadData(@Body data: String): Flowable<RESULT<ResultBody>>

    /**
     * 数据心跳上报
     */
    @RequestConfig(buzCodeType = BuzCodeType.HEARD_BEAT)
    @Headers("xyz-force-coche:1800")
    @POST("/api/data/coll/put")
    fun heardbeat(@Body data: String,
                  @Query("type") type: String): Flowable<RESULT<ResultBody>>

    /**
     * 数据上报
     */
    @RequestConfig(buzCodeType = BuzCodeType.OTA_PUT)
    @Headers("xyz-force-coche:1800")
    @POST("/api/data/ota/put")
    fun otaPut(@Body data:String): Flowable<RESULT<ResultBody>>
}
