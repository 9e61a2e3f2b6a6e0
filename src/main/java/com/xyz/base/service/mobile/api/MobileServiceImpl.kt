/*
 * Exposes the mobile account, binding, live data and category calls by passing each request on to
 * a MobileServiceInner and returning its Flowable. Some methods wrap parameters in an okhttp
 * FormBody, a SvcSecEncryptRequestBody or a CatgRequestBody, and the rest pass them through as
 * they are. The login, register and auth calls also pass each result's longTime to
 * ServerTimeHolder through doOnNext. The class keeps no state of its own, and only
 * SvcSecInstance.sn is read from outside its parameters.
 */
package com.xyz.base.service.mobile.api

import com.xyz.base.service.auth.api.ServerTimeHolder
import com.xyz.base.service.live.api.CatgRequestBody
import com.xyz.base.service.live.bean.CategoryBean
import com.xyz.base.service.mobile.bean.LiveDataBean
import com.xyz.base.service.mobile.bean.PhoneUserResultVo
import com.xyz.base.service.mobile.bean.TrialPackageBean
import com.xyz.base.service.svc.RESULT
import com.xyz.base.service.svc.SvcSecEncryptRequestBody
import com.xyz.base.service.svc.SvcSecInstance
import com.xyz.base.utils.EncodeUtil
import io.reactivex.Flowable
import okhttp3.FormBody

/**
 * Delegates to the injected MobileServiceInner, which is the only collaborator held by the
 * instance.
 */
class MobileServiceImpl(private val mobileServiceInner: MobileServiceInner) : MobileService {

    /**
     * Sends uuid as a single form field, unlike munbind, which passes the string on directly.
     */
    override fun unbind(uuid: String): Flowable<RESULT<PhoneUserResultVo>> {
        return mobileServiceInner.unBind(
            FormBody.Builder().add("uuid", uuid).build()
        )
    }

    /**
     * Builds a form with the two fields mac and sn, in that order.
     */
    override fun getMobilePlist(mac:String,sn:String):Flowable<RESULT<PhoneUserResultVo>>{
        return mobileServiceInner.getPlist(
            FormBody.Builder()
                .add("mac", mac)
                .add("sn", sn)
                .build()
        )
    }

    /**
     * The query string is built when this method is called, so SvcSecInstance.sn is read at call
     * time, not at subscription.
     */
    override fun getMobileLiveData(mac:String,sn:String,uuid:String):Flowable<RESULT<LiveDataBean>>{
        // The sn sent is the one held by SvcSecInstance, not the parameter
        return mobileServiceInner.getMobileLiveData(
            SvcSecEncryptRequestBody("mac=$mac&sn=${SvcSecInstance.sn}&uuid=$uuid")
        )
    }

    /**
     * Only url is Base64-encoded before it is joined into the string; sn comes from
     * SvcSecInstance.
     */
    override fun getMobileVodUrl(url:String, sn:String):Flowable<RESULT<String>>{
        // The sn sent is the one held by SvcSecInstance, not the parameter
        return mobileServiceInner.getMobileVodUrl(
            SvcSecEncryptRequestBody("url=${EncodeUtil.base64Encode(url)}&sn=${SvcSecInstance.sn}")
        )
    }

    override fun getMobileLiveData2(userAccount: String, userPwd: String, uuid: String):Flowable<RESULT<LiveDataBean>>{
        return mobileServiceInner.getMobileLiveData2(
            userAccount,userPwd,uuid
        )
    }

    /**
     * Each product code gets its own request, and flatMap merges the responses, which may arrive
     * in a different order than the codes. The MD5 input is joinToString with its default ", "
     * separator, so codes "a" and "b" hash "a, b". With no codes the Flowable completes without
     * emitting.
     */
    override fun getMobileChannelCategory(mac:String,vararg proCodes: String):Flowable<RESULT<List<CategoryBean>>>{
        // One request per product code; each carries the MD5 of all codes joined
        return Flowable.fromArray(*proCodes)
            .flatMap {proCode->
                mobileServiceInner.getMobileChannelCategory(
                    CatgRequestBody("phone", mac, proCode),EncodeUtil.md5Encode32(proCodes.joinToString())
                )
            }
    }

    /**
     * doOnNext runs for each emitted RESULT before it reaches downstream subscribers, updating the
     * server time from its longTime.
     */
    override fun mregister(userAccount: String, userPwd: String, token: String, uuid: String): Flowable<RESULT<PhoneUserResultVo>> {
        return mobileServiceInner.mregister(userAccount, userPwd, token, uuid).doOnNext {
            ServerTimeHolder.updateServerTime(it.longTime)
        }
    }

    /**
     * Same server-time update as mregister, but without a token.
     */
    override fun mregister2(userAccount: String, userPwd: String, uuid: String): Flowable<RESULT<PhoneUserResultVo>> {
        return mobileServiceInner.mregister2(userAccount, userPwd, uuid).doOnNext { ServerTimeHolder.updateServerTime(it.longTime) }
    }

    /**
     * Updates ServerTimeHolder on every emitted result, whatever that result's outcome.
     */
    override fun mlogin(mac: String, sn: String, userAccount: String, userPwd: String, token: String, uuid: String): Flowable<RESULT<PhoneUserResultVo>> {
        return mobileServiceInner.mlogin(mac, sn, userAccount, userPwd, token, uuid).doOnNext {
            ServerTimeHolder.updateServerTime(it.longTime)
        }
    }

    override fun mlogin2(userAccount: String, userPwd: String, uuid: String): Flowable<RESULT<PhoneUserResultVo>> {
        return mobileServiceInner.mlogin2(userAccount, userPwd, uuid).doOnNext { ServerTimeHolder.updateServerTime(it.longTime) }
    }

    /**
     * Also records the server time, from the result's longTime.
     */
    override fun mAuth(userAccount: String, userPwd: String, uuid: String, auCode: String): Flowable<RESULT<Any>> {
        return mobileServiceInner.mAuth(userAccount, userPwd, uuid, auCode).doOnNext { ServerTimeHolder.updateServerTime(it.longTime) }
    }

    /**
     * Unlike the login and auth calls, this leaves ServerTimeHolder untouched.
     */
    override fun mRetrievePwd(userAccount: String, uuid: String): Flowable<RESULT<Any>> {
        return mobileServiceInner.mRetrievePwd(userAccount, uuid)
    }

    override fun mProbationauth(userAccount: String, userPwd: String, uuid: String, packageId: Int): Flowable<RESULT<Any>> {
        return mobileServiceInner.mProbationauth(userAccount, userPwd, uuid, packageId)
    }

    override fun myPackage(userAccount: String, userPwd: String, uuid: String): Flowable<RESULT<List<TrialPackageBean>>> {
        return mobileServiceInner.myPackage(userAccount, userPwd, uuid)
    }

    /**
     * All eight arguments go to the inner service unchanged.
     */
    override fun mbind(
        mac: String,
        sn: String,
        userAccount: String,
        userPwd: String,
        token: String,
        uuid: String,
        model: String,
        stbName: String
    ): Flowable<RESULT<PhoneUserResultVo>> {
        return mobileServiceInner.mbind(mac, sn, userAccount, userPwd, token, uuid, model, stbName)
    }

    /**
     * unBindPbUsers and unBindStbUsers are passed on as plain strings, together with the other
     * arguments.
     */
    override fun mrebind(
        mac: String,
        sn: String,
        userAccount: String,
        userPwd: String,
        token: String,
        uuid: String,
        model: String,
        unBindPbUsers: String,
        unBindStbUsers: String,
        stbName: String
    ): Flowable<RESULT<PhoneUserResultVo>> {
        return mobileServiceInner.mrebind(mac, sn, userAccount, userPwd, token, uuid, model, unBindPbUsers, unBindStbUsers, stbName)
    }

    override fun munbind(uuid: String): Flowable<RESULT<PhoneUserResultVo>> {
        return mobileServiceInner.munbind(uuid)
    }
}
