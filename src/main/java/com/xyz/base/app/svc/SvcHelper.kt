/*
 * Builds device identity strings from CPU info, Build fields, MAC, serial and a system property,
 * plus a browser-style user agent and the app signature hash. The two identifiers are lazy, so
 * each is computed once per process: deviceUUID hashes deviceTagV2, which in turn hashes
 * deviceTag. The other getters read Build again on each access.
 */
package com.xyz.base.app.svc

import android.content.Context
import android.os.Build
import com.xyz.base.utils.DeviceUtil
import com.xyz.base.utils.EncodeUtil
import com.xyz.base.utils.PackageUtils
import com.xyz.base.utils.SysPropUtil
import com.xyz.base.app.APP
import java.util.Locale
import java.util.UUID
import java.util.regex.Pattern

object SvcHelper {
    /**
     * 获取设备唯一标识符
     */
    val deviceTagV2: String by lazy {
        // CPUINFO
        val cpuinfo = DeviceUtil.cpuInfo.replace("\t", "")
            .replace(": ", ":")

        // 初始化清洗后的CPUINFO字符串
        // 提取Processor信息
        val processorInfo = if (cpuinfo.startsWith("Processor")) {
            // With a leading Processor line, that line alone becomes processorInfo and the rest
            // becomes allParts; otherwise a hash of "none" stands in and the whole text is used.
            cpuinfo.split("\n", limit = 2)[0]
        } else {
            EncodeUtil.md5Encode32("none")
        }

        // 将CPU特征信息拆分为设备部分(device)、序列号部分(serial)进行处理
        val allParts = if (cpuinfo.startsWith("Processor")) cpuinfo.split("\n", limit = 2)[1]
        else cpuinfo

        // Blocks are separated by a blank line; all but the last are treated as per-core sections,
        // and the last as the trailing serial section.
        val deviceAndSerial = allParts.split("\n\n")

        // 按 processor 行拆分各核心信息，并去掉开头的空白部分
        val device = deviceAndSerial
            .subList(0, deviceAndSerial.lastIndex)
            .joinToString("") { str -> "$str\n" }
            .split(Pattern.compile("processor:.*\n"))
            .dropWhile { it.trim().isBlank() }

        val serial = deviceAndSerial.last()
            .split("\n")
            .map { it.trim() }

        val processor = EncodeUtil.md5Encode32(processorInfo)
            .substring(0, 6)

        // Each core piece contributes four hash characters from a window that slides right by its
        // index; with a 32-character hash, index 0 takes characters 14..17 and index 1 takes
        // 15..18.
        val processorSeries = device.mapIndexed { index, em ->
            val md5Em = EncodeUtil.md5Encode32(em)
            md5Em.substring(md5Em.length / 2 - 2 + index, md5Em.length / 2 + 2 + index)
        }

        // 清洗后的设备信息(SPEC)、特征值(FC)、UUID部分的MD5(UUID)串
        val serialSpec = if (serial.isNotEmpty()) {
            // Only trailing lines that start with serial, in any case, are dropped; if every line
            // starts with it, lastIdx is -1 and nothing is kept.
            val lastIdx = serial.indexOfLast { !it.startsWith("serial", true) }
            serial.take(lastIdx + 1) // 获取剩余的部分
        } else {
            emptyList()
        }
            .joinToString("")
        val serialFC = EncodeUtil.md5Encode32(serialSpec)
            .let { it.substring(it.length - 6, it.length) }

        // 获取设备UUID的收尾部分
        val uuidTail = EncodeUtil.md5Encode32(deviceTag)
            .substring(9..24)

        // The result has three fixed segments plus one per core piece, so two cores give five
        // dash-separated segments; uuidTail is the 16 characters at indices 9 through 24.
        val calcCoreUUID = listOf(
            processor,
            *processorSeries.toTypedArray(),
            serialFC,
            uuidTail
        ).joinToString("-")

        calcCoreUUID.uppercase()
    }

    /**
     * 获取设备唯一标识符
     */
    val deviceUUID: String by lazy { computeDeviceUUID() }

    val deviceTag: String
        get() = "%s_%s_%s_%s_%s".format(
            Build.MANUFACTURER,
            Build.BRAND,
            Build.MODEL,
            Build.DEVICE,
            Build.BOARD
        )

    val software: String
        get() = "%s_%s_%s_%s_%s".format(
            Build.DEVICE,
            Build.TYPE,
            Build.VERSION.RELEASE,
            Build.VERSION.INCREMENTAL,
            Build.TIME
        )

    val hardware: String
        get() = "%s-%s".format(Build.DEVICE, Build.BOARD)

    val model: String
        get() = Build.MODEL

    val manufacturer: String
        get() = Build.MANUFACTURER

    val areaCode: String
        get() = SysPropUtil.get("persist.sys.svi.areacode", "NONE")

    val userType: Int
        get() = 1

    /**
     * A null context leaves the literal text null in the package and version positions, because
     * StringBuilder appends null that way.
     */
    fun getUserAgent(context: Context?) = buildString {
        append("Mozilla/5.0 (Linux; Android ")
        append(Build.VERSION.RELEASE)
        append("; ")
        append(Locale.getDefault().country)
        append("; ")
        append(Build.MODEL)
        append("; ")
        append(software)
        append("; ")
        append(DeviceUtil.getMac().replace(":", ""))
        append(") 4.9.3 ")
        append(context?.packageName)
        append('/')
        append(context?.let { PackageUtils.getPackageVersionName(it) })
    }

    /**
     * A name-based UUID of this device's tag, MAC and serial, the same on every call.
     */
    private fun computeDeviceUUID(): String =
        UUID.nameUUIDFromBytes("$deviceTagV2|${DeviceUtil.getMac()}|${DeviceUtil.getSerial()}".toByteArray())
            .toString()

    /**
     * MD5 of this app's signing certificate; "" before AppInitialContentProvider has run.
     */
    fun getAppChecksum(): String = APP.INSTANCE?.let {
        EncodeUtil.md5Encode32(PackageUtils.getPackageSignature(it, it.packageName))
    }.orEmpty()
}
