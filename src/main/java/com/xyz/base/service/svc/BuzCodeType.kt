/*
 * Gives each kind of request a string resource id; an endpoint picks its entry through
 * RequestConfig.buzCodeType, where UNKNOWN is the default.
 */
package com.xyz.base.service.svc

import androidx.annotation.StringRes
import com.xyz.base.service.R

/**
 * The business call a request belongs to; value is the string resource holding its short code,
 * shown by BadRequestException.
 */
enum class BuzCodeType(@StringRes val value: Int) {
    /**
     * Default of RequestConfig and the choice of both ProductService calls, so their failures
     * carry the same short code.
     */
    UNKNOWN(R.string.svc_buz_unknown),
    /**
     * Annotations refer to an entry by its name, while the text shown comes only from its
     * resource, so changing a message means editing the resource, not the entry.
     */
    LOGIN(R.string.svc_buz_login),
    ONLINE(R.string.svc_buz_online),
    REGISTER(R.string.svc_buz_register),
    HELP_CONFIG(R.string.svc_buz_help_config),
    STB_LOGIN(R.string.svc_buz_stb_login),
    STB_TEST_LOGIN(R.string.svc_buz_stb_test_login),
    STB_REGISTER(R.string.svc_buz_stb_register),
    STB_REBIND(R.string.svc_buz_stb_rebind),
    STB_TRIAL(R.string.svc_buz_stb_trial),
    CN_RELEASE(R.string.svc_buz_cn_release),
    GET_CHANNEL_CATEGORY(R.string.svc_buz_get_channel_category),
    GET_CHANNEL_LIST(R.string.svc_buz_get_channel_list),
    GET_URL(R.string.svc_buz_get_url),
    DISPATCH(R.string.svc_buz_dispatch),
    ALLOCATION(R.string.svc_buz_allocation),
    DISPATCH_V2(R.string.svc_buz_dispatch_v2),
    DL_DISPATCH_V2(R.string.svc_buz_dl_dispatch_v2),
    GET_IP_API(R.string.svc_buz_get_ip_api),
    DEVICE_LOGIN(R.string.svc_buz_device_login),
    GET_AUTH_CR_PACKAGES(R.string.svc_buz_get_auth_cr_packages),
    GET_AUTH_PACKAGES(R.string.svc_buz_get_auth_packages),
    GET_REAL_AUTH_PACKAGES(R.string.svc_buz_get_real_auth_packages),
    UPLOAD_DATA(R.string.svc_buz_upload_data),
    HEARD_BEAT(R.string.svc_buz_heard_beat),
    OTA_PUT(R.string.svc_buz_ota_put),
}
