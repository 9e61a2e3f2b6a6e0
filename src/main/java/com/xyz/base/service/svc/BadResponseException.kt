package com.xyz.base.service.svc

import java.io.IOException

/**
 * The server answered with a code that white_ret_codes does not hold.
 */
class BadResponseException(val retCode: String, val retMsg: String?) :
    IOException("$retCode: $retMsg")
