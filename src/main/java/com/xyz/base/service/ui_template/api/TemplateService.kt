package com.xyz.base.service.ui_template.api

/**
 * Registered with its base URL; no call of it is used yet.
 */
interface TemplateService
