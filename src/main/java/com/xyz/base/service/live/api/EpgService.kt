/*
 * Public face of the guide calls, each returning a Flowable of RESULT; screen takes only proCode,
 * while getEpg takes token, user id, product and channel.
 */
package com.xyz.base.service.live.api

import com.xyz.base.service.live.bean.ScreenBean
import com.xyz.base.service.live.bean.SvcEpgBean
import com.xyz.base.service.svc.RESULT
import io.reactivex.Flowable

/**
 * Programme guide of a channel and the screens of a product.
 */
interface EpgService {
    fun getEpg(token: String, userId: Int, proCode: String, tvNo: String): Flowable<RESULT<List<SvcEpgBean>>>

    fun screen(proCode: String): Flowable<RESULT<List<ScreenBean>>>
}
