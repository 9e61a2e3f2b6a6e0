/*
 * Reads a mock return code once in init and keeps it for other code to read.
 */
package com.xyz.base.service

import android.content.Context
import com.xyz.base.utils.SysPropUtil

/**
 * Debug hook: a non-empty authRetCode replaces every "code" that SvcDecryptConverterFactory finds
 * in an answer. It is read from the system property persist.sys.svc.mock.code, empty by default,
 * and only simulates refusals: a code that white_ret_codes holds is not taken.
 */
object MockManager {
    var authRetCode: String? = null
        private set

    fun init(context: Context) {
        val code = SysPropUtil.get("persist.sys.svc.mock.code", "")
        val accepted = context.resources.getStringArray(R.array.white_ret_codes)
        // Blank or accepted values give null; for example "5" is kept if white_ret_codes lacks it,
        // while "  " is dropped.
        authRetCode = code.takeIf { it.isNotBlank() && it !in accepted }
    }
}
