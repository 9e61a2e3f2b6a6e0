package com.xyz.base.service.svc

import java.io.IOException

/**
 * The answer is not Base64, or its tag is not this app's checksum.
 */
class InvalidNetworkResponseException : IOException()
