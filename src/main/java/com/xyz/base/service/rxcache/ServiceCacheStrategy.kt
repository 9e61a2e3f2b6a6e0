/*
 * None is the default strategy of the Cache annotation.
 */
package com.xyz.base.service.rxcache

/**
 * Selects the RxCache strategy ServiceHandler applies to a call.
 */
enum class ServiceCacheStrategy {
    None,
    OnlyCacheTimeout,
    OnlyCache,
    OnlyRemote,
    CacheAndRemote,
}
