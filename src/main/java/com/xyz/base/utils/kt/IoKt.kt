/*
 * Copies one stream into another in 8 KB chunks, returning false instead of throwing on failure;
 * neither stream is closed.
 */
package com.xyz.base.utils.kt

import java.io.InputStream
import java.io.OutputStream

fun InputStream.readTo(outputStream: OutputStream): Boolean {
    return runCatching {
        val bytes = ByteArray(1024 * 8)
        var len = 0
        while (read(bytes).also { len = it } != -1) {
            outputStream.write(bytes, 0, len)
        }
        true
    }.isSuccess
}

fun OutputStream.writeFrom(inputStream: InputStream) = inputStream.readTo(this)
