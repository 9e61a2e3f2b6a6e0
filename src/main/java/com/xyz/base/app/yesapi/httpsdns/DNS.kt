package com.xyz.base.app.yesapi.httpsdns

import okhttp3.Dns

/**
 * A resolver HttpsDnsDetector can probe; type names it in the probe file, so it holds no ':'.
 */
abstract class DNS : Dns {
    abstract val type: String
}
