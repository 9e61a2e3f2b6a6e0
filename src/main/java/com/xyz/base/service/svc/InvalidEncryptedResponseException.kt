package com.xyz.base.service.svc

import java.io.IOException

/**
 * The answer could not be decrypted, or decrypted to nothing.
 */
class InvalidEncryptedResponseException : IOException()
