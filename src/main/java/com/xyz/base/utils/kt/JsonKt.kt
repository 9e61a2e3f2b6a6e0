/*
 * Text-to-JSON helpers that never throw; on any parse failure each falls back.
 */
package com.xyz.base.utils.kt

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * JSON text on one line, without the spaces; other text comes back as it is.
 */
fun String.jsonFlatten(): String = runCatching {
    // Only the first value is read, so text after a complete object or array is left out of the
    // result.
    when (val value = JSONTokener(this).nextValue()) {
        is JSONObject, is JSONArray -> value.toString()
        else -> this
    }
}.getOrDefault(this)

/**
 * The JSON array this text holds, or null when it holds none.
 */
fun String.toJsonArray(): JSONArray? = runCatching { JSONArray(this) }.getOrNull()
