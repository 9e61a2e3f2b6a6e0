package com.xyz.base.service.vod.api

/**
 * Registered with its base URL; no call of it is used yet.
 */
interface VodService
