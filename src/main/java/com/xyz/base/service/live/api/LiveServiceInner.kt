/*
 * Describes the live-TV HTTP endpoints as Retrofit POST methods that return RxJava Flowables. Each
 * method is tagged with a RequestConfig giving its business code and decryption type. Channel
 * category and list calls use COMMON, and the play-link and address calls use DEVICE_RELATED.
 * Every method declares a text/plain UTF-8 content type and takes a body that LiveServiceImpl
 * builds.
 */
package com.xyz.base.service.live.api

import com.xyz.base.service.live.bean.CategoryBean
import com.xyz.base.service.live.bean.ChannelBean
import com.xyz.base.service.live.bean.DispatchBean
import com.xyz.base.service.svc.BuzCodeType
import com.xyz.base.service.svc.DecryptType
import com.xyz.base.service.svc.PAGE
import com.xyz.base.service.svc.RESULT
import com.xyz.base.service.svc.RequestConfig
import io.reactivex.Flowable
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

interface LiveServiceInner {

    /**
     * 获取频道类型
     */
    @RequestConfig(
        buzCodeType = BuzCodeType.GET_CHANNEL_CATEGORY,
        decryptType = DecryptType.COMMON
    )
    /**
     * product receives the MD5 digest that LiveServiceImpl computes over all product codes, not a
     * single raw code.
     */
    @Headers("Content-type:text/plain;charset=UTF-8")
    @POST("/api/aaa/live/livetype")
    fun getChannelCategory(
        @Body requestBody: RequestBody, @Query("proId") product: String
    ): Flowable<RESULT<List<CategoryBean>>>

    /**
     * 获取频道列表
     */
    @RequestConfig(
        buzCodeType = BuzCodeType.GET_CHANNEL_LIST,
        decryptType = DecryptType.COMMON
    )
    /**
     * tag defaults to empty, but LiveServiceImpl always passes its own tag.
     */
    @Headers("Content-type:text/plain;charset=UTF-8")
    @POST("/api/aaa/live/channellist")
    fun getChannelList(
        @Body requestBody: RequestBody, @Query("cat") tag: String = ""
    ): Flowable<RESULT<PAGE<ChannelBean>>>

    /**
     * 获取播放连接
     */
    @RequestConfig(
        buzCodeType = BuzCodeType.GET_URL,
        decryptType = DecryptType.DEVICE_RELATED
    )
    /**
     * The response data is a plain String. The Base64-encoded URL and the serial travel inside the
     * body.
     */
    @Headers("Content-type:text/plain;charset=UTF-8")
    @POST("/api/p/url/play")
    fun getUrl(@Body body: RequestBody): Flowable<RESULT<String>>

    /**
     * 调度
     */
    @RequestConfig(
        buzCodeType = BuzCodeType.DISPATCH,
        decryptType = DecryptType.DEVICE_RELATED
    )
    @Headers("Content-type:text/plain;charset=UTF-8")
    @POST("/api/p/url/dispatch")
    @Deprecated(
        message = "原接口(/api/p/url/dispatch)因业务需要，须传递新参数，现已弃用",
        replaceWith = ReplaceWith("com.xyz.base.service.live.api.LiveServiceInner.allocation")
    )
    fun dispatch(@Body body: RequestBody): Flowable<RESULT<DispatchBean>>

    /**
     * 调度New
     */
    @RequestConfig(
        buzCodeType = BuzCodeType.DISPATCH,
        decryptType = DecryptType.DEVICE_RELATED
    )
    @Headers("Content-type:text/plain;charset=UTF-8")
    @Deprecated(
        message = "原接口(/api/p/url/ndispatch)因业务需要，须传递新参数，现已弃用",
        replaceWith = ReplaceWith("com.xyz.base.service.live.api.LiveServiceInner.allocation")
    )
    /**
     * Shares the DISPATCH business code and decryption type with dispatch and differs from it only
     * by path.
     */
    @POST("/api/p/url/ndispatch")
    fun dispatch2(@Body body: RequestBody): Flowable<RESULT<DispatchBean>>

    /**
     * 分配播放地址
     */
    @RequestConfig(
        buzCodeType = BuzCodeType.ALLOCATION,
        decryptType = DecryptType.DEVICE_RELATED
    )
    /**
     * Both deprecated dispatch endpoints name this method as their replacement. It has its own
     * ALLOCATION business code.
     */
    @Headers("Content-type:text/plain;charset=UTF-8")
    @POST("/api/p/url/allocation")
    fun allocation(
        @Body body: RequestBody
    ): Flowable<RESULT<DispatchBean>>

    /**
     * 调度V2
     */
    @RequestConfig(
        buzCodeType = BuzCodeType.DISPATCH_V2,
        decryptType = DecryptType.DEVICE_RELATED
    )
    /**
     * Unlike every other endpoint here, it sends product code, device model and ISP as query
     * parameters, outside the body.
     */
    @Headers("Content-type:text/plain;charset=UTF-8")
    @POST("/api/p/url/v2/dispatch")
    fun dispatchV2(
        @Query("productcode") productCode: String,
        @Query("devicemodel") deviceModel: String,
        @Query("isp") isp: String,
        @Body body: RequestBody
    ): Flowable<RESULT<DispatchBean>>

}
