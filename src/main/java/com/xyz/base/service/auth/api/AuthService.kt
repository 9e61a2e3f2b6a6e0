/*
 * Declares the authentication calls the rest of the program uses: login, login2, registration,
 * help text lookup, the stb login, register, rebind and trial calls, an online report and
 * releaseCN. Each returns a Flowable of RESULT wrapping its response bean. Defaults let callers
 * leave out subProductCode, country, city and userType.
 */
package com.xyz.base.service.auth.api

import com.xyz.base.service.auth.bean.HelpConfig
import com.xyz.base.service.auth.bean.LoginResultBean
import com.xyz.base.service.auth.bean.RegResultBean
import com.xyz.base.service.auth.bean.StbRegResultBean
import com.xyz.base.service.svc.RESULT

import io.reactivex.Flowable

interface AuthService {

    /*登录*/
     fun login(productCode: String, subProductCode: String = "", country: String? = null,
              city: String? = null): Flowable<RESULT<LoginResultBean>>

     /**
      * Same parameters and result type as login. In the implementation the two differ only in
      * which server endpoint they reach.
      */
     fun login2(productCode: String, subProductCode: String="", country: String? = null,
              city: String? = null): Flowable<RESULT<LoginResultBean>>

    /*注册*/
     fun register(authCode: String): Flowable<RESULT<RegResultBean>>

    /**
     * 获取服务端设置的连接调用帮助文案和web地址
     */
     fun helpConfig(queryCode: String, productCode: String): Flowable<RESULT<List<HelpConfig>>>

     fun stbLogin(productCode: String, subProductCode: String = "", country: String? = null,
             city: String? = null): Flowable<RESULT<LoginResultBean>>

     fun stbTestLogin(productCode: String): Flowable<RESULT<LoginResultBean>>

     /**
      * userType defaults to 0 and goes into the register request body together with authCode.
      */
     fun stbRegister(authCode: String, userType: Int = 0): Flowable<RESULT<StbRegResultBean>>

     fun stbRebind(passwordOrAuthCode: String): Flowable<RESULT<StbRegResultBean>>

     fun stbTrial(): Flowable<RESULT<StbRegResultBean>>

     fun online(): Flowable<RESULT<Any>>

     /**
      * The implementation sends empty strings, not nulls, for the sub, country and city query
      * values.
      */
     fun releaseCN(ip: String, country: String, vpn: Boolean): Flowable<RESULT<Any>>
}
