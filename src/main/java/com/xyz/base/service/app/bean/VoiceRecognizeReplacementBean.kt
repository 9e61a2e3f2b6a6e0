/*
 * Holds a list of regex and replacement string pairs as plain data.
 */
package com.xyz.base.service.app.bean

data class VoiceRecognizeReplacementBean(val replacement: List<Replace>) {
    data class Replace(val regex: String, val replace: String)
}
