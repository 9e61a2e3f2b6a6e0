/*
 * Retrofit declarations of the mobile account endpoints, all sent as POST under /api/mobile. Calls
 * that send a RequestBody either carry no header or pair a text/plain Content-type with a decrypt
 * type in RequestConfig; the rest put every argument in the URL query and send an empty POST body.
 * Every call sets buzCodeType to UNKNOWN.
 */
package com.xyz.base.service.mobile.api

import com.xyz.base.service.live.bean.CategoryBean
import com.xyz.base.service.mobile.bean.LiveDataBean
import com.xyz.base.service.mobile.bean.PhoneUserResultVo
import com.xyz.base.service.mobile.bean.TrialPackageBean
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

interface MobileServiceInner {

    /**
     * There is no Content-type header here, so the request uses the media type of the RequestBody
     * passed in.
     */
    @RequestConfig(buzCodeType = BuzCodeType.UNKNOWN)
    @POST("/api/mobile/unbind")
    fun unBind(@Body body: RequestBody): Flowable<RESULT<PhoneUserResultVo>>

    @RequestConfig(buzCodeType = BuzCodeType.UNKNOWN)
    @POST("/api/mobile/plist")
    fun getPlist(@Body body: RequestBody): Flowable<RESULT<PhoneUserResultVo>>

    @RequestConfig(buzCodeType = BuzCodeType.UNKNOWN, decryptType = DecryptType.COMMON)
    @Headers("Content-type:text/plain;charset=UTF-8")
    @POST("/api/mobile/livedata")
    fun getMobileLiveData(@Body body: RequestBody): Flowable<RESULT<LiveDataBean>>

    /**
     * This is the only call here with DEVICE_RELATED instead of COMMON, and the only one whose
     * payload is a bare String.
     */
    @RequestConfig(buzCodeType = BuzCodeType.UNKNOWN, decryptType = DecryptType.DEVICE_RELATED)
    @Headers("Content-type:text/plain;charset=UTF-8")
    @POST("/api/mobile/vodurl")
    fun getMobileVodUrl(@Body body: RequestBody): Flowable<RESULT<String>>

    /**
     * Query-only, so Retrofit sends a POST with an empty body; because the Kotlin Strings are
     * non-null, every key is always sent, and an empty value goes out as userAccount=.
     */
    @RequestConfig(buzCodeType = BuzCodeType.UNKNOWN)
    @POST("/api/mobile/livedata2")
    fun getMobileLiveData2(
        @Query("userAccount") userAccount: String, @Query("userPwd") userPwd: String, @Query("uuid") uuid: String
    ): Flowable<RESULT<LiveDataBean>>

    /**
     * Sends both a body and a query: proId takes one product string, as in proId=A, where
     * MobileService.getMobileChannelCategory takes a vararg.
     */
    @RequestConfig(buzCodeType = BuzCodeType.UNKNOWN, decryptType = DecryptType.COMMON)
    @Headers("Content-type:text/plain;charset=UTF-8")
    @POST("/api/mobile/livetype")
    fun getMobileChannelCategory(
        @Body body: RequestBody, @Query("proId") product: String
    ): Flowable<RESULT<List<CategoryBean>>>

    /**
     * register and login take a token, which register2 and login2 leave out.
     */
    @RequestConfig(buzCodeType = BuzCodeType.UNKNOWN)
    @POST("/api/mobile/register")
    fun mregister(
        @Query("userAccount") userAccount: String, @Query("userPwd") userPwd: String,
        @Query("token") token: String, @Query("uuid") uuid: String
    ): Flowable<RESULT<PhoneUserResultVo>>

    @RequestConfig(buzCodeType = BuzCodeType.UNKNOWN)
    @POST("/api/mobile/register2")
    fun mregister2(
        @Query("userAccount") userAccount: String, @Query("userPwd") userPwd: String, @Query("uuid") uuid: String
    ): Flowable<RESULT<PhoneUserResultVo>>

    @RequestConfig(buzCodeType = BuzCodeType.UNKNOWN)
    @POST("/api/mobile/login")
    fun mlogin(
        @Query("mac") mac: String, @Query("sn") sn: String, @Query("userAccount") userAccount: String,
        @Query("userPwd") userPwd: String, @Query("token") token: String, @Query("uuid") uuid: String
    ): Flowable<RESULT<PhoneUserResultVo>>

    @RequestConfig(buzCodeType = BuzCodeType.UNKNOWN)
    @POST("/api/mobile/login2")
    fun mlogin2(
        @Query("userAccount") userAccount: String, @Query("userPwd") userPwd: String, @Query("uuid") uuid: String
    ): Flowable<RESULT<PhoneUserResultVo>>

    /**
     * auCode travels in the query together with account, password and uuid, and the answer carries
     * no typed payload.
     */
    @RequestConfig(buzCodeType = BuzCodeType.UNKNOWN)
    @POST("/api/mobile/auth")
    fun mAuth(
        @Query("userAccount") userAccount: String, @Query("userPwd") userPwd: String,
        @Query("uuid") uuid: String, @Query("auCode") auCode: String
    ): Flowable<RESULT<Any>>

    @RequestConfig(buzCodeType = BuzCodeType.UNKNOWN)
    @POST("/api/mobile/retrievepwd")
    fun mRetrievePwd(@Query("userAccount") userAccount: String, @Query("uuid") uuid: String): Flowable<RESULT<Any>>

    /**
     * packageId is an Int written in decimal in the query, so 7 becomes packageId=7.
     */
    @RequestConfig(buzCodeType = BuzCodeType.UNKNOWN)
    @POST("/api/mobile/probationauth")
    fun mProbationauth(
        @Query("userAccount") userAccount: String, @Query("userPwd") userPwd: String,
        @Query("uuid") uuid: String, @Query("packageId") packageId: Int
    ): Flowable<RESULT<Any>>

    @RequestConfig(buzCodeType = BuzCodeType.UNKNOWN)
    @POST("/api/mobile/mypackage")
    fun myPackage(
        @Query("userAccount") userAccount: String, @Query("userPwd") userPwd: String, @Query("uuid") uuid: String
    ): Flowable<RESULT<List<TrialPackageBean>>>

    @RequestConfig(buzCodeType = BuzCodeType.UNKNOWN)
    @POST("/api/mobile/bind")
    fun mbind(
        @Query("mac") mac: String, @Query("sn") sn: String, @Query("userAccount") userAccount: String,
        @Query("userPwd") userPwd: String, @Query("token") token: String, @Query("uuid") uuid: String,
        @Query("model") model: String, @Query("stbName") stbName: String
    ): Flowable<RESULT<PhoneUserResultVo>>

    /**
     * This call has ten query parameters; the two unbind lists travel as single strings beside
     * mac, sn, token and model.
     */
    @RequestConfig(buzCodeType = BuzCodeType.UNKNOWN)
    @POST("/api/mobile/rebind")
    fun mrebind(
        @Query("mac") mac: String, @Query("sn") sn: String, @Query("userAccount") userAccount: String,
        @Query("userPwd") userPwd: String, @Query("token") token: String, @Query("uuid") uuid: String,
        @Query("model") model: String, @Query("unBindPbUsers") unBindPbUsers: String,
        @Query("unBindStbUsers") unBindStbUsers: String, @Query("stbName") stbName: String
    ): Flowable<RESULT<PhoneUserResultVo>>

    /**
     * This is a different path from unBind: uuid travels in the query instead of a body.
     */
    @RequestConfig(buzCodeType = BuzCodeType.UNKNOWN)
    @POST("/api/mobile/munbind")
    fun munbind(@Query("uuid") uuid: String): Flowable<RESULT<PhoneUserResultVo>>
}
