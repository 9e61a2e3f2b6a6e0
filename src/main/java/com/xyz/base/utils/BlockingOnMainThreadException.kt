package com.xyz.base.utils

/**
 * A BlockingValue was to be waited for on the main thread while it holds no value.
 */
class BlockingOnMainThreadException : IllegalStateException("Blocking wait on the main thread")
