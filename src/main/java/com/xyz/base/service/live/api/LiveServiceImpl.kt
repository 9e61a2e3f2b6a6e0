/*
 * Implements LiveService by building each request as a query-style string, wrapping it in
 * SvcSecEncryptRequestBody and delegating to LiveServiceInner. URLs are Base64-encoded before they
 * go into that string. Every call that sends a serial reads it from SvcSecInstance.sn. dispatchV2
 * first looks up IP information through the locate service, with a time limit, and then adds the
 * cleaned ISP, city and country to its request.
 */
package com.xyz.base.service.live.api

import android.os.Build
import com.xyz.base.service.ServiceProvider
import com.xyz.base.service.live.bean.CategoryBean
import com.xyz.base.service.live.bean.ChannelBean
import com.xyz.base.service.live.bean.DispatchBean
import com.xyz.base.service.locate.bean.IpApiBean
import com.xyz.base.service.svc.PAGE
import com.xyz.base.service.svc.RESULT
import com.xyz.base.service.svc.SvcSecEncryptRequestBody
import com.xyz.base.service.svc.SvcSecInstance
import com.xyz.base.utils.EncodeUtil
import io.reactivex.Flowable
import java.util.concurrent.TimeUnit

class LiveServiceImpl(private val liveServiceInner: LiveServiceInner) : LiveService {


    override fun getChannelCategory(
        token: String, userId: Int, vararg proCodes: String
    ): Flowable<RESULT<List<CategoryBean>>> {
        // Each code becomes its own request, and flatMap merges them, so category lists can arrive
        // in completion order rather than argument order. The proId value is the MD5 of all codes
        // joined by joinToString's default ", " separator, so every request carries the same
        // value. For example, codes A and B hash the string "A, B".
        return Flowable.fromArray(*proCodes).flatMap {
            liveServiceInner.getChannelCategory(
                CatgRequestBody(token, userId.toString(), it), EncodeUtil.md5Encode32(proCodes.joinToString())
            )
        }
    }

    /**
     * tag is sent as the cat query parameter, outside the encrypted body.
     */
    override fun getChannelList(
        token: String,
        userId: Int,
        typeCode: String,
        proCode: String,
        pageNo: Int,
        pageSize: Int,
        tag: String
    ): Flowable<RESULT<PAGE<ChannelBean>>> =
        liveServiceInner.getChannelList(SvcSecEncryptRequestBody("token=$token&userId=$userId&typeCode=$typeCode&proCode=$proCode&pageNo=$pageNo&pageSize=$pageSize"),tag)


    /**
     * 获取播放连接(/api/p/url/play)
     */
    override fun getUrl(url: String, sn: String): Flowable<RESULT<String>> =
        liveServiceInner.getUrl(SvcSecEncryptRequestBody("url=${EncodeUtil.base64Encode(url)}&sn=${SvcSecInstance.sn}"))

    /**
     * 获取调度地址
     */
    override fun getDispatch(
        url: String, sn: String, ptype: String
    ): Flowable<RESULT<DispatchBean>> {
        return liveServiceInner.dispatch(SvcSecEncryptRequestBody("url=${EncodeUtil.base64Encode(url)}&sn=${SvcSecInstance.sn}&ptype=$ptype"))
    }

    /**
     * Builds the same body as getDispatch and differs only in which inner endpoint it calls.
     */
    override fun getDispatch2(
        url: String, sn: String, ptype: String
    ): Flowable<RESULT<DispatchBean>> {
        return liveServiceInner.dispatch2(SvcSecEncryptRequestBody("url=${EncodeUtil.base64Encode(url)}&sn=${SvcSecInstance.sn}&ptype=$ptype"))
    }

    override fun allocation(
        url: String,
        sn: String,
        ptype: String,
        token: String
    ): Flowable<RESULT<DispatchBean>> {
        // Uses the same body layout as the dispatch calls, with the token appended after ptype.
        return liveServiceInner.allocation(
            SvcSecEncryptRequestBody("url=${EncodeUtil.base64Encode(url)}&sn=${SvcSecInstance.sn}&ptype=$ptype&token=$token")
        )
    }


    override fun dispatchV2(
        url: String,
        sn: String,
        token: String,
        productCode: String
    ): Flowable<RESULT<DispatchBean>> {
        // 去掉非字母数字字符，空格转下划线并转大写
        fun String.replaced(): String {
            // Non-ASCII letters are removed before spaces collapse. For example, "New  York"
            // becomes "NEW_YORK" and "São Paulo" becomes "SO_PAULO".
            return this.replace("[^A-Za-z0-9 ]".toRegex(), "")
                .replace(" +".toRegex(), "_")
                .uppercase()
        }

        // The IP lookup is limited to one second. On a timeout or error a default IpApiBean is
        // used instead, so the dispatch still goes ahead, and each null field is sent as an empty
        // value.
        return ServiceProvider.getLocateService().getIpInfo()
            .timeout(1, TimeUnit.SECONDS).onErrorReturnItem(IpApiBean()).flatMap {

                // Product code, model and cleaned ISP go as query parameters. The model is also
                // repeated in the body next to ip, cty and ctry, and ptype always goes with no
                // value.
                liveServiceInner.dispatchV2(
                    productCode, Build.MODEL, it.isp?.replaced() ?: "",
                    SvcSecEncryptRequestBody(
                        "url=${EncodeUtil.base64Encode(url)}&sn=${SvcSecInstance.sn}" +
                                "&m=${Build.MODEL}&ip=${it.query ?: ""}&cty=" + (it.city?.replaced()
                            ?: "") +
                                "&ctry=" + (it.countryCode?.replaced() ?: "") +
                                "&ptype=&token=$token"
                    )
                )
            }
    }


}
