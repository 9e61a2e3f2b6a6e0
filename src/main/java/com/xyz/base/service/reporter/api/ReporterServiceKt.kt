/*
 * Adds an OTA report overload to ReporterService that fetches IP and location info first, fills a
 * JSON report from it and from device properties, and sends the report base64-encoded through the
 * interface's one-string otaPut.
 */
package com.xyz.base.service.reporter.api

import android.os.Build
import com.xyz.base.app.svc.SvcHelper
import com.xyz.base.service.ServiceProvider
import com.xyz.base.service.auth.api.ServerTimeHolder
import com.xyz.base.service.reporter.bean.ResultBody
import com.xyz.base.service.svc.RESULT
import com.xyz.base.utils.DeviceUtil
import com.xyz.base.utils.EncodeUtil
import io.reactivex.Flowable

/**
 * Nothing is sent until ipInfo emits; each ipInfo value produces one upload, and an ipInfo error
 * reaches the subscriber through flatMap.
 */
fun ReporterService.otaPut(updateMethod: Int, currentVersion: String, targetVersion: String, state: Int): Flowable<RESULT<ResultBody>> =
        ServiceProvider.getLocateService().ipInfo.flatMap {
            // ctimelong falls back to the local clock when no server time is held; result and
            // userOperation are bare JSON numbers while mediaType is quoted.
            val data = """
                {
                    "ctimelong": ${ServerTimeHolder.getServerTimeMillis() ?: System.currentTimeMillis()},
                    "countrycode": "${it.countryCode}",
                    "stbip": "${it.query}",
                    "hardware": "${SvcHelper.hardware}",
                    "ntisp": "${it.isp}",
                    "androidversion": "${Build.VERSION.SDK_INT}",
                    "areecode": "${SvcHelper.areaCode}",
                    "systemmodel": "${Build.MODEL}",
                    "currentVersion": "$currentVersion",
                    "targetVersion": "$targetVersion",
                    "result": $state,
                    "mediaType": "$updateMethod",
                    "userOperation": 0,
                    "mac": "${DeviceUtil.getMac()}",
                    "cpuid": "${DeviceUtil.getXyzSn()}"
                }
            """.trimIndent()
            // Resolves to the interface member, since that is the only otaPut taking a single
            // String, so this extension does not call itself.
            otaPut(EncodeUtil.base64Encode(data))
        }
