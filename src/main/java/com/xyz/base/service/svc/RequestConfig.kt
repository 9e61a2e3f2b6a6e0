package com.xyz.base.service.svc

/**
 * Per-endpoint settings, read from a Retrofit method's annotations by the converter and call
 * adapter factories.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class RequestConfig(
    val buzCodeType: BuzCodeType = BuzCodeType.UNKNOWN,
    val decryptType: DecryptType = DecryptType.NONE,
    val checkRetCode: Boolean = true,
    val checkRetTag: Boolean = false,
)
