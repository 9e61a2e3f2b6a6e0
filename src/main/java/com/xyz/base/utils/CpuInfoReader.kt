/*
 * Reads the whole file again on every call; nothing is cached.
 */
package com.xyz.base.utils

import java.io.File

/**
 * The text of the kernel's cpuinfo: a "Processor" line, one block per core, then the
 * Hardware/Revision/Serial block. "" when it can't be read.
 */
object CpuInfoReader {
    /**
     * A var, so the path can be changed.
     */
    var file = File("/proc/cpuinfo")

    fun getCpuInfo(): String = runCatching { file.readText() }.getOrDefault("")
}
