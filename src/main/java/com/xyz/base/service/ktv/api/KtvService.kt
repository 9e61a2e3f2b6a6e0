package com.xyz.base.service.ktv.api

/**
 * Registered with its base URL; no call of it is used yet.
 */
interface KtvService
