package com.xyz.base.service.help.api

/**
 * Registered with its base URL; no call of it is used yet.
 */
interface HelpService
