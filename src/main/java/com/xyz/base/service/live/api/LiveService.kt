/*
 * Declares the live-TV operations that callers use: channel categories, paged channel lists, play
 * links and several ways to resolve a dispatch address. Every method returns a Flowable of RESULT.
 */
package com.xyz.base.service.live.api

import com.xyz.base.service.live.bean.CategoryBean
import com.xyz.base.service.live.bean.ChannelBean
import com.xyz.base.service.live.bean.DispatchBean
import com.xyz.base.service.svc.PAGE
import com.xyz.base.service.svc.RESULT
import io.reactivex.Flowable

interface LiveService {

    /**
     * LiveServiceImpl makes one request per product code and merges the results into one stream.
     * With no codes, the stream completes without emitting anything.
     */
    fun getChannelCategory(
        token: String, userId: Int, vararg proCodes: String
    ): Flowable<RESULT<List<CategoryBean>>>

    /**
     * 获取频道列表
     *
     * @return 返回频道列表
     */
    fun getChannelList(
        token: String,
        userId: Int,
        typeCode: String,
        proCode: String,
        pageNo: Int,
        pageSize: Int,
        tag: String
    ): Flowable<RESULT<PAGE<ChannelBean>>>

    /**
     * @return 获取播放链接
     */
    fun getUrl(url: String, sn: String): Flowable<RESULT<String>>

    /**
     * 获取调度地址
     */
    @Deprecated(
        message = "已弃用",
        replaceWith = ReplaceWith("com.xyz.base.service.live.api.LiveService.allocation")
    )
    /**
     * Both deprecated dispatch variants point callers to allocation, which also takes a token.
     */
    fun getDispatch(url: String, sn: String, ptype: String = ""): Flowable<RESULT<DispatchBean>>

    /**
     * 获取调度地址
     */
    @Deprecated(
        message = "已弃用",
        replaceWith = ReplaceWith("com.xyz.base.service.live.api.LiveService.allocation")
    )
    fun getDispatch2(url: String, sn: String, ptype: String = ""): Flowable<RESULT<DispatchBean>>

    /**
     * ptype has a default but the later token does not, so a caller must name the token argument
     * to leave out ptype.
     */
    fun allocation(
        url: String,
        sn: String,
        ptype: String = "",
        token: String
    ): Flowable<RESULT<DispatchBean>>

    /**
     * This method has no ptype parameter, and LiveServiceImpl sends ptype with no value.
     */
    fun dispatchV2(
        url: String,
        sn: String,
        token: String,
        productCode: String
    ): Flowable<RESULT<DispatchBean>>
}
