package com.xyz.base.service.gcpspeech.api

/**
 * Registered with its base URL; no call of it is used yet.
 */
interface SpeechService
