/*
 * Adds an ARouter extension that reports whether a path can be routed, letting any pretreatment
 * service veto it first.
 */
package com.xyz.base.app

import android.content.Context
import com.alibaba.android.arouter.core.LogisticsCenter
import com.alibaba.android.arouter.facade.service.PretreatmentService
import com.alibaba.android.arouter.launcher.ARouter

fun ARouter.isRouteExist(context: Context, path: String): Boolean {
    // 预处理
    navigation(PretreatmentService::class.java)?.let {
        if (!it.onPretreatment(
                context, build(path)
            )
        ) return false
    }

    return try {
        // Any throw while completing the postcard against the route table is taken as the route
        // not existing.
        LogisticsCenter.completion(build(path))
        true
    } catch (e: Throwable) {
        false
    }
}
