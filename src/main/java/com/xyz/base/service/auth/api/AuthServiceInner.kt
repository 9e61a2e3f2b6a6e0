/*
 * Defines the Retrofit endpoints for authentication. Each is a POST whose body is a prebuilt
 * RequestBody and whose response is emitted as a Flowable of RESULT. Every method carries a
 * RequestConfig giving its business code and decrypt type, and the login-style calls also set
 * checkRetTag. The Yes-Retry header, documented above as the failure-retry control, appears on
 * login, login2, helpConfig, stbLogin and stbTestLogin. helpConfig is the only call marked with
 * Cache, using the OnlyCacheTimeout strategy. Retrofit leaves out the sub, ctry and cty query
 * parameters when they are null.
 */
package com.xyz.base.service.auth.api

import com.xyz.base.service.auth.bean.HelpConfig
import com.xyz.base.service.auth.bean.LoginResultBean
import com.xyz.base.service.auth.bean.RegResultBean
import com.xyz.base.service.auth.bean.StbRegResultBean
import com.xyz.base.service.rxcache.Cache
import com.xyz.base.service.rxcache.ServiceCacheStrategy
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

/**
 * @Yes-Retry 失败重试
 */
interface AuthServiceInner {

    /*登录*/
    @RequestConfig(
        buzCodeType = BuzCodeType.LOGIN, checkRetTag = true, decryptType = DecryptType.DEVICE_RELATED
    )
    /**
     * The body carries only the product code; sub-product, country and city go in the query
     * string.
     */
    @POST("/api/aaa/auth/login.json")
    @Headers("Yes-Retry:0")
    fun login(
        @Body requestBody: RequestBody,
        @Query("sub") sub: String? = null,
        @Query("ctry") country: String? = null,
        @Query("cty") city: String? = null
    ): Flowable<RESULT<LoginResultBean>>
    /*替代登录*/
    @RequestConfig(
        buzCodeType = BuzCodeType.LOGIN, checkRetTag = true, decryptType = DecryptType.DEVICE_RELATED
    )
    /**
     * Identical to login except for the path, so both use the LOGIN business code and
     * device-related decryption.
     */
    @POST("/api/aaa/auth/signin.json")
    @Headers("Yes-Retry:0")
    fun login2(
        @Body requestBody: RequestBody,
        @Query("sub") sub: String? = null,
        @Query("ctry") country: String? = null,
        @Query("cty") city: String? = null
    ): Flowable<RESULT<LoginResultBean>>

    /**
     * online checks the return tag but uses common decryption and carries no retry header.
     */
    @RequestConfig(
        buzCodeType = BuzCodeType.ONLINE, checkRetTag = true, decryptType = DecryptType.COMMON
    )
    @POST("/api/aaa/auth/svi/online")
    fun online(@Body requestBody: RequestBody): Flowable<RESULT<Any>>

    /*注册*/
    @RequestConfig(buzCodeType = BuzCodeType.REGISTER, decryptType = DecryptType.COMMON)
    @POST("/api/aaa/auth/r.json")
    fun register(@Body requestBody: RequestBody): Flowable<RESULT<RegResultBean>>

    /**
     * 获取服务端设置的连接调用帮助文案和web地址
     */
    @RequestConfig(buzCodeType = BuzCodeType.HELP_CONFIG, decryptType = DecryptType.COMMON)
    @POST("/api/aaa/help/getconfig.json")
    @Headers("Yes-Retry:0")
    @Cache(strategy = ServiceCacheStrategy.OnlyCacheTimeout)
    fun helpConfig(@Body requestBody: RequestBody): Flowable<RESULT<List<HelpConfig>>>

    /*stb系列接口*/
    @RequestConfig(
        buzCodeType = BuzCodeType.STB_LOGIN,
        checkRetTag = true,
        decryptType = DecryptType.DEVICE_RELATED
    )
    /**
     * Returns the raw login response; AuthServiceImpl afterwards looks up and attaches product
     * models for its validDays entries.
     */
    @POST("/api/aaa/auth/svi/login")
    @Headers("Yes-Retry:0")
    fun stbLogin(
        @Body requestBody: RequestBody,
        @Query("sub") sub: String? = null,
        @Query("ctry") country: String? = null,
        @Query("cty") city: String? = null
    ): Flowable<RESULT<LoginResultBean>>

    /**
     * Unlike the other login calls, checkRetTag is not set here and no query parameters are
     * accepted.
     */
    @RequestConfig(buzCodeType = BuzCodeType.STB_TEST_LOGIN, decryptType = DecryptType.DEVICE_RELATED)
    @POST("/api/aaa/auth/svi/tlogin")
    @Headers("Yes-Retry:0")
    fun stbTestLogin(@Body requestBody: RequestBody): Flowable<RESULT<LoginResultBean>>

    /**
     * The stb register, rebind and trial calls all use common decryption, leave checkRetTag unset
     * and send no retry header.
     */
    @RequestConfig(buzCodeType = BuzCodeType.STB_REGISTER, decryptType = DecryptType.COMMON)
    @POST("/api/aaa/auth/svi/register")
    fun stbRegister(@Body requestBody: RequestBody): Flowable<RESULT<StbRegResultBean>>

    @RequestConfig(buzCodeType = BuzCodeType.STB_REBIND, decryptType = DecryptType.COMMON)
    @POST("/api/aaa/auth/svi/reBind")
    fun stbRebind(@Body requestBody: RequestBody): Flowable<RESULT<StbRegResultBean>>

    @RequestConfig(buzCodeType = BuzCodeType.STB_TRIAL, decryptType = DecryptType.COMMON)
    @POST("/api/aaa/auth/svi/trial")
    fun stbTrial(@Body requestBody: RequestBody): Flowable<RESULT<StbRegResultBean>>

    /**
     * releaseCN accepts the same three query parameters as the login calls and uses device-related
     * decryption with the return tag checked.
     */
    @RequestConfig(
        buzCodeType = BuzCodeType.CN_RELEASE, checkRetTag = true, decryptType = DecryptType.DEVICE_RELATED
    )
    /**
     * This is the only endpoint that sends the xyz-force-coche header.
     */
    @Headers("xyz-force-coche:1800")
    @POST("/api/aaa/c/n")
    fun releaseCN(
        @Body requestBody: RequestBody,
        @Query("sub") sub: String? = null,
        @Query("ctry") country: String? = null,
        @Query("cty") city: String? = null
    ): Flowable<RESULT<Any>>
}
