package com.xyz.base.service.app.api

/**
 * Registered with its base URL; no call of it is used yet.
 */
interface AppService
