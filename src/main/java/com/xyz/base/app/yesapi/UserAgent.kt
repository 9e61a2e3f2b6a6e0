package com.xyz.base.app.yesapi

import com.xyz.base.app.APP
import com.xyz.base.app.svc.SvcHelper

/**
 * The User-Agent of every request: SvcHelper's, for the running application.
 */
fun defaultUserAgent(): String = SvcHelper.getUserAgent(APP.INSTANCE)
