package com.xyz.base.utils.support

import java.io.Serializable

/**
 * Marks the data classes of answers; Serializable so that RxCache can keep them on disk.
 */
interface Bean : Serializable
