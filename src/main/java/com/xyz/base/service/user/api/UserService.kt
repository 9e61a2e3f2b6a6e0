package com.xyz.base.service.user.api

/**
 * Registered with its base URL; no call of it is used yet.
 */
interface UserService
