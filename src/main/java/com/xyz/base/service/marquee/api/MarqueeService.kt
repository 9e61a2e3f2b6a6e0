package com.xyz.base.service.marquee.api

/**
 * Registered with its base URL; no call of it is used yet.
 */
interface MarqueeService
