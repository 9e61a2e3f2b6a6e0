package com.xyz.base.service.rxcache

/**
 * Per-method cache setting read by ServiceHandler: strategyParams[0] is OnlyCacheTimeout's timeout
 * in milliseconds, a blank cachePrefix means the method name.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class Cache(
    val strategy: ServiceCacheStrategy = ServiceCacheStrategy.None,
    val strategyParams: Array<String> = [],
    val cachePrefix: String = "",
)
