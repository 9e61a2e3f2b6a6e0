package com.xyz.base.service.ota.api

/**
 * Registered with its base URL; no call of it is used yet.
 */
interface OTAService
