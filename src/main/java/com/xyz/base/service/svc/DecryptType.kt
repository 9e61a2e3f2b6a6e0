/*
 * RequestConfig defaults to NONE, so an endpoint decrypts only when it names another.
 */
package com.xyz.base.service.svc

/**
 * How SvcDecryptConverterFactory decrypts an answer: not at all, with the common key, or with the
 * key bound to this device.
 */
enum class DecryptType {
    NONE,
    COMMON,
    DEVICE_RELATED,
}
