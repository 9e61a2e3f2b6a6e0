/*
 * Public face of the mobile account calls, each returning a Flowable of RESULT. Several take plain
 * fields where MobileServiceInner takes a RequestBody, and the versions ending in 2 take no mac,
 * sn or token.
 */
package com.xyz.base.service.mobile.api

import com.xyz.base.service.live.bean.CategoryBean
import com.xyz.base.service.mobile.bean.LiveDataBean
import com.xyz.base.service.mobile.bean.PhoneUserResultVo
import com.xyz.base.service.mobile.bean.TrialPackageBean
import com.xyz.base.service.svc.RESULT
import io.reactivex.Flowable

/**
 * Calls of the mobile companion: the phone account (register, login, auth, bind) and its data.
 */
interface MobileService {
    /**
     * unbind and munbind both take only a uuid; MobileServiceInner has both unBind, which takes a
     * body, and munbind, which puts uuid in the query.
     */
    fun unbind(uuid: String): Flowable<RESULT<PhoneUserResultVo>>
    fun getMobilePlist(mac: String, sn: String): Flowable<RESULT<PhoneUserResultVo>>
    fun getMobileLiveData(mac: String, sn: String, uuid: String): Flowable<RESULT<LiveDataBean>>
    fun getMobileVodUrl(url: String, sn: String): Flowable<RESULT<String>>
    fun getMobileLiveData2(userAccount: String, userPwd: String, uuid: String): Flowable<RESULT<LiveDataBean>>
    /**
     * proCodes is vararg, so it may be empty, while the matching call in MobileServiceInner takes
     * a single proId.
     */
    fun getMobileChannelCategory(mac: String, vararg proCodes: String): Flowable<RESULT<List<CategoryBean>>>
    fun mregister(userAccount: String, userPwd: String, token: String, uuid: String): Flowable<RESULT<PhoneUserResultVo>>
    fun mregister2(userAccount: String, userPwd: String, uuid: String): Flowable<RESULT<PhoneUserResultVo>>
    fun mlogin(mac: String, sn: String, userAccount: String, userPwd: String, token: String, uuid: String): Flowable<RESULT<PhoneUserResultVo>>
    fun mlogin2(userAccount: String, userPwd: String, uuid: String): Flowable<RESULT<PhoneUserResultVo>>
    /**
     * mAuth, mRetrievePwd and mProbationauth return RESULT<Any>, which gives callers no typed
     * payload.
     */
    fun mAuth(userAccount: String, userPwd: String, uuid: String, auCode: String): Flowable<RESULT<Any>>
    fun mRetrievePwd(userAccount: String, uuid: String): Flowable<RESULT<Any>>
    fun mProbationauth(userAccount: String, userPwd: String, uuid: String, packageId: Int): Flowable<RESULT<Any>>
    fun myPackage(userAccount: String, userPwd: String, uuid: String): Flowable<RESULT<List<TrialPackageBean>>>
    fun mbind(mac: String, sn: String, userAccount: String, userPwd: String, token: String, uuid: String,
              model: String, stbName: String): Flowable<RESULT<PhoneUserResultVo>>
    /**
     * unBindPbUsers and unBindStbUsers are single strings, not lists.
     */
    fun mrebind(mac: String, sn: String, userAccount: String, userPwd: String, token: String, uuid: String,
                model: String, unBindPbUsers: String, unBindStbUsers: String, stbName: String): Flowable<RESULT<PhoneUserResultVo>>
    fun munbind(uuid: String): Flowable<RESULT<PhoneUserResultVo>>
}
