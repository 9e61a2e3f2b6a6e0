/*
 * Implements EpgService by repackaging caller arguments for the injected EpgServiceInner.
 */
package com.xyz.base.service.live.api

import android.os.Build
import com.xyz.base.app.svc.SvcHelper
import com.xyz.base.service.live.bean.ScreenBean
import com.xyz.base.service.live.bean.SvcEpgBean
import com.xyz.base.service.svc.RESULT
import com.xyz.base.service.svc.SvcSecEncryptRequestBody
import io.reactivex.Flowable

class EpgServiceImpl(private val epgServiceInner: EpgServiceInner) : EpgService {
    override fun getEpg(
        token: String, userId: Int, proCode: String, tvNo: String
    ): Flowable<RESULT<List<SvcEpgBean>>> {
        // The numeric userId becomes the id string of a CatgRequestBody, while tvNo goes to the
        // inner call as its own argument.
        return epgServiceInner.getEpg(tvNo, CatgRequestBody(token, userId.toString(), proCode))
    }

    override fun screen(proCode: String): Flowable<RESULT<List<ScreenBean>>> {
        // The area code comes from SvcHelper and the device model from Build.MODEL, so callers
        // only supply the product code.
        return epgServiceInner.screen(
            proCode, SvcHelper.areaCode, Build.MODEL, SvcSecEncryptRequestBody("")
        )
    }
}
