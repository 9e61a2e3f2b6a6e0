/*
 * Declares the download dispatch call, which takes a file URL plus device identifiers and emits a
 * RESULT-wrapped dispatch bean.
 */
package com.xyz.base.service.download.api

import com.xyz.base.service.download.bean.DownloadDispatchBean
import com.xyz.base.service.svc.RESULT
import io.reactivex.Flowable

interface DownloadService {

    fun dispatch(
        url: String,
        mac: String,
        acode: String,
        devicemodel: String,
        isp: String
    ): Flowable<RESULT<DownloadDispatchBean>>

}
