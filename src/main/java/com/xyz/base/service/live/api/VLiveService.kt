package com.xyz.base.service.live.api

/**
 * Registered with its base URL; no call of it is used yet.
 */
interface VLiveService
