package com.xyz.base.service.ad.api

/**
 * Registered with its base URL; no call of it is used yet.
 */
interface AdService
