/*
 * Derives device identifiers on Android from build constants, /proc/cpuinfo, network interfaces,
 * telephony and secure settings. getModelId hashes pieces of cpuinfo and the build strings into
 * one dash-joined, uppercase id. getXyzSn and getLogicSn choose between the CPU serial, the
 * telephony device id and ANDROID_ID, then append a six-character hash suffix. The CPU serial is
 * resolved at most once per instance. It comes from a cache file in the public Documents folder,
 * then cpuinfo, then a sysfs file, and is written back to that cache file. The extra MAC helpers
 * each read a different source, and getMac(context) picks one of them by API level.
 */
package com.xyz.base.utils

import android.content.Context
import android.content.res.Configuration
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.io.LineNumberReader
import java.net.NetworkInterface
import java.nio.charset.Charset
import java.util.Collections
import java.util.Locale
import java.util.regex.Pattern

open class DeviceUtilImpl : DeviceUtil.IDeviceUtil {
    override fun getDisplayName(): String = Build.MANUFACTURER + "_" + Build.BRAND + "_" + Build.MODEL

    override fun getComplexModel(context: Context): String = String.format("%s_%s_%s_%s_%s", Build.MANUFACTURER, Build.BRAND, Build.MODEL, Build.DEVICE, Build.BOARD)

    override fun getModelId(context: Context): String {
        // Tabs are stripped and ': ' is collapsed to ':', so 'processor\t: 0' becomes
        // 'processor:0', the form the regex below expects.
        val get = CpuInfoReader.getCpuInfo().replace("\t", "")
                .replace(": ", ":")


        //Processor	: ARMv7 Processor rev 2 (v7l)
        val modelName = if (get.startsWith("Processor")) get.split("\n", limit = 2)[0] else "0000"
        /*
        Processor	: ARMv7 Processor rev 2 (v7l)
        processor	: 0
        model name	: ARMv7 Processor rev 2 (v7l)
        BogoMIPS	: 66.51
        Features	: swp half thumb fastmult vfp edsp neon vfpv3 tls vfpv4 idiva idivt vfpd32 lpae
        CPU implementer	: 0x41
        CPU architecture: 7
        CPU variant	: 0x0
        CPU part	: 0xc09
        CPU revision	: 2

        BogoMIPS	: 66.51
        Features	: swp half thumb fastmult vfp edsp neon vfpv3 tls vfpv4 idiva idivt vfpd32 lpae
        CPU implementer	: 0x41
        CPU architecture: 7
        CPU variant	: 0x0
        CPU part	: 0xc09
        CPU revision	: 2

        Hardware	: Amlogic
        Revision	: 0000
        Serial		: 0000000000000000
*/
        val cpuInfoParts = (if (get.startsWith("Processor")) get.split("\n", limit = 2)[1] else get)
                .split("\n\n")

        // Every block except the last holds per-core data, and the blocks are glued together with
        // no separator.
        val processor = cpuInfoParts
                .subList(0, cpuInfoParts.lastIndex)
                .joinToString("") { it }

        val pattern = Pattern.compile("processor:.*\n")
        val all = ArrayList<String>()
        var find = false
        // Splitting on each 'processor:N' line yields one chunk per core. Leading blank chunks are
        // skipped, but once a non-blank chunk is found every later chunk is kept, blank or not.
        processor.split(pattern)
                .forEach {
                    if (find) all.add(it)
                    else {
                        if (it.trim().isNotBlank()) {
                            find = true
                            all.add(it)
                        }
                    }
                }
        // The last block holds the board lines such as Hardware and Revision, each trimmed.
        val all2 = cpuInfoParts
                .last()
                .split("\n")
                .map { it.trim() }

        val modelPart = EncodeUtil.md5Encode32(modelName).substring(0, 6)
        // Each core takes a four-character window from the middle of its hash, shifted right by
        // its index. For a 32-character hash, pos is 16, so core 0 takes indices 14 to 17 and core
        // 1 takes 15 to 18.
        val processorParts = all.mapIndexed { index, element ->
            val md5Element = EncodeUtil.md5Encode32(element)
            val pos = md5Element.length / 2
            md5Element.substring(pos - 2 + index, pos + 2 + index)
        }
        // trailing serial lines are left out of the hash
        val join = all2.dropLastWhile { it.startsWith("serial", true) }.joinToString("")
        val md5 = EncodeUtil.md5Encode32(join)
        val serialPart = md5.substring(md5.length - 6, md5.length)
        // The range 9..24 is inclusive, so this takes 16 characters.
        val complexModelPart = EncodeUtil.md5Encode32(getComplexModel(context)).substring(9..24)

        // Result shape: six characters, then one four-character part per core, then six, then
        // sixteen, all joined by dashes and uppercased.
        return mutableListOf(modelPart, *processorParts.toTypedArray(), serialPart, complexModelPart)
                .joinToString("-")
                .uppercase(Locale.getDefault())
    }

    /**
     * Depends only on getMac, so it changes whenever the chosen interface or its address changes.
     */
    override fun getUDID(context: Context): String = EncodeUtil.md5Encode16(getMac())

    override fun getMac(): String {
        val stringBuilder = StringBuilder()
        try {
            // eth0 is preferred over wlan0; when neither exists the result is empty.
            val networkInterface = NetworkInterface.getByName("eth0")
                    ?: NetworkInterface.getByName("wlan0")
            ?: return ""
            val mac = networkInterface.hardwareAddress
            for (b in mac) {
                // Each byte becomes two uppercase hex digits and a colon, e.g. bytes 0x00 and 0x1A
                // give '00:1A:'. The trailing colon is removed below.
                stringBuilder.append(String.format("%02X:", b))
            }
            if (stringBuilder.isNotEmpty()) {
                stringBuilder.deleteCharAt(stringBuilder.length - 1)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            return ""
        }

        return stringBuilder.toString()
    }

    override fun getSerial(): String {
        var serial: String? = null
        try {
            // From API 26 Build.getSerial is used, and any failure there, such as a missing
            // permission, is swallowed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    serial = Build.getSerial()
                } catch (ignore: Throwable) {
                }

            } else {
                serial = Build.SERIAL
            }
            // A null or empty result from either source falls back to the ro.serialno system
            // property, defaulting to empty.
            if (TextUtils.isEmpty(serial))
                serial = SysPropUtil.get("ro.serialno", "")
        } catch (e: Throwable) {
            e.printStackTrace()
        }

        return serial ?: ""
    }

    override fun getLogicSn(): String {
        // Passing null forces the CPU-serial branch of getXyzSn.
        return getXyzSn(null as Context?)
    }

    override fun getXyzSn(context: Context?): String = addSelfCheckSuffix(
            if (context == null) getCpuSn()
            else {
                try {
                    // Large-screen devices without a usable SIM use the CPU serial. Others use the
                    // telephony device id, or ANDROID_ID when that is null.
                    if (isNonPhone(context) && !isHasSimCard(context)) getCpuSn()
                    else {
                        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                        tm.deviceId ?: Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                    }
                } catch (e: Throwable) {
                    L.v(e.message ?: e.javaClass.simpleName)
                    var cpuSn = getCpuSn()
                    if (TextUtils.isEmpty(cpuSn)) cpuSn = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                    cpuSn
                }

            })

    /**
     * Computed at most once per instance. A thrown error yields an empty string, which is then
     * kept for the instance's lifetime.
     */
    private val cpuSnValue: String by lazy {
        try {
            val cpuSnValueOfCache = getCpuSnFromFile()
            // Sources in priority order: the cached file, the Serial line of cpuinfo, then the
            // chip id from sysfs.
            var _cpuSn = cpuSnValueOfCache ?: getCpuSnFromProcCpuinfo() ?: getCpuSnFromSysClassSunxi_infoSys_info() ?: ""
            // The file is rewritten only when it supplied nothing; a blank result deletes the file
            // instead of storing it.
            if (_cpuSn != cpuSnValueOfCache) setCpuSnFromFile(_cpuSn)
            _cpuSn
        } catch (e: Throwable) {
            ""
        }

    }

    override fun getCpuSn(): String = cpuSnValue

    private fun setCpuSnFromFile(value: String?) {
        try {
            val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "cpuid")
            // The isNullOrBlank check guarantees the !! below never sees null.
            if (value.isNullOrBlank()) file.delete()
            else file.writeText(value!!, Charset.defaultCharset())
        } catch (e: Throwable) {
            L.wtf(e)
        }
    }

    private fun getCpuSnFromFile(): String? {
        try {
            val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "cpuid")
            // An empty file counts as no cache, and a missing or unreadable file returns null
            // through the swallowed exception.
            return file.readText(Charset.defaultCharset()).takeIf { it.isNotEmpty() }
        } catch (e: Throwable) {

        }
        return null
    }

    private fun getCpuSnFromProcCpuinfo(): String? {
        try {
            //get /proc/cpuinfo
            // 		Serial		: 01747bc20f182710
            return CpuInfoReader.getCpuInfo()
                    .split("\n")
                    .find { it.split(":").get(0).trim().lowercase(Locale.getDefault()) == "serial" }
                    ?.split(":")
                    ?.get(1)
                    ?.trim()
        } catch (e: Throwable) {
            return null
        }
    }

    private fun getCpuSnFromSysClassSunxi_infoSys_info(): String? {
        try {

            // Only lines with exactly one colon become key/value pairs; on a repeated key the last
            // one wins.
            val map = CommandUtil.exec("cat /sys/class/sunxi_info/sys_info")
                    .split("\n")
                    .map { it.split(":") }
                    .filter { it.size == 2 }
                    .map { it[0].trim() to it[1].trim() }
                    .toMap()



            return map["sunxi_chipid"]
        } catch (e: Throwable) {
            return null
        }
    }




    override fun isNonPhone(context: Context): Boolean = try {
        (context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE
    } catch (e: Throwable) {
        true
    }

    override fun isHasSimCard(context: Context): Boolean = try {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Any SIM state other than absent or unknown, including locked or not ready, counts as
        // having a SIM. A failure counts as none.
        tm.simState != TelephonyManager.SIM_STATE_ABSENT && tm.simState != TelephonyManager.SIM_STATE_UNKNOWN
    } catch (e: Throwable) {
        false
    }

    private fun addSelfCheckSuffix(string: String): String {
        // Blank input returns an empty string with no suffix. Otherwise the result is the input
        // plus the first six characters of its own hash.
        return if (string.isBlank()) ""
        else string + EncodeUtil.md5Encode32(string).substring(0, 6)
    }

    fun getMacFromHardware(): String {
        try {
            // Uses the first interface named wlan0 in any letter case. A null address, or no such
            // interface, gives an empty string.
            val localInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
            val builder = StringBuilder()
            localInterfaces.forEach {
                if (it.name.equals("wlan0", true)) {
                    val mac = it.hardwareAddress ?: return ""
                    run {
                        for (b in mac) {
                            builder.append(String.format("%02X:", b))
                        }
                        if (builder.isNotEmpty()) {
                            builder.deleteCharAt(builder.length - 1)
                        }
                        return builder.toString()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return ""
    }

    /**
     * 从shell命令中读取mac地址
     */
    fun getMacAddress(): String? {
        try {
            // Reads the first line of the sysfs address file through a shell command and trims it.
            // The process is destroyed after that read, and an IOException gives null.
            val pp = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address")
            val input = InputStreamReader(pp.inputStream)
            val ir = LineNumberReader(input)
            return ir.readLine()?.trim().also { pp.destroy() }
        } catch (ex: IOException) {
            ex.printStackTrace()
        }

        return null
    }

    /**
     * 获取当前设备的MAC地址
     * @return 端MAC地址
     */
    fun getMacDefault(context: Context?): String? {
        var mac = ""
        if (context == null) {
            return mac
        }

        // A null context returns empty, but connection info that can't be read or is absent
        // returns null.
        val wifiMgr = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        var info: WifiInfo? = null
        try {
            info = wifiMgr.connectionInfo
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }

        if (info == null) {
            return null
        }
        mac = info.macAddress
        if (!TextUtils.isEmpty(mac)) {
            mac = mac.uppercase(Locale.ENGLISH)
        }
        return mac
    }

    /**
     * 获取mac地址，需要兼容android 6.0以下、android 6.0-7.0、android 7.0以上
     * 而且就算是同一版本sdk里，也有可能返回null的情况
     */
    fun getMac(context: Context): String? {
        // Source by API level: below 23 WifiManager, at 23 the sysfs file, from 24 the interface
        // list.
        if (Build.VERSION.SDK_INT < 23) {
            return getMacDefault(context)
        } else if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT < 24) {
            return getMacAddress()
        } else if (Build.VERSION.SDK_INT >= 24) {
            return getMacFromHardware()
        }

        return ""
    }

}
