/*
 * Implements dispatch in two steps: it looks up the device's IP location, then posts an encrypted
 * form body through the Retrofit-backed inner service. The lookup is capped at one second and
 * falls back to an empty IpApiBean, so a slow or failing lookup never blocks the dispatch request
 * itself.
 */
package com.xyz.base.service.download.api

import com.xyz.base.service.ServiceProvider
import com.xyz.base.service.download.bean.DownloadDispatchBean
import com.xyz.base.service.locate.bean.IpApiBean
import com.xyz.base.service.svc.RESULT
import com.xyz.base.service.svc.SvcSecEncryptRequestBody
import com.xyz.base.service.svc.SvcSecInstance
import com.xyz.base.utils.DeviceUtil
import com.xyz.base.utils.EncodeUtil
import com.xyz.base.utils.L
import io.reactivex.Flowable
import java.util.concurrent.TimeUnit

class DownloadServiceImpl(val inner: DownloadServiceInner) : DownloadService {

    override fun dispatch(
        url: String,
        mac: String,
        acode: String,
        devicemodel: String,
        isp: String
    ): Flowable<RESULT<DownloadDispatchBean>> {
        L.i("dispatch")
        return ServiceProvider
            .getLocateService().ipInfo
            .timeout(1, TimeUnit.SECONDS)
            .onErrorReturnItem(IpApiBean())
            .flatMap {
                L.i("it " + it)
                // The file URL is base64-encoded before going into the form string, and the body's
                // mac comes from DeviceUtil rather than from the mac parameter.
                inner.dispatch(
                    mac, acode, devicemodel, isp,
                    SvcSecEncryptRequestBody("fileUrl=${EncodeUtil.base64Encode(url)}&sn=${SvcSecInstance.sn}&mac=${DeviceUtil.getMac()}&stbip=${it.query ?: ""}&stbcountry=${it.countryCode ?: ""}")
                )
            }
    }

}
