/*
 * Gathers device-level Android helpers in one singleton: hardware identifiers (MAC, build serial,
 * a derived serial number with a check suffix), a screen wake lock, permission and manifest
 * meta-data lookups, foreground queries, accessibility-service enabling, removable-storage
 * discovery and a main-process check. Several lookups catch failures and return a fixed fallback
 * such as "none", a placeholder MAC or the caller's default, so callers get a value instead of an
 * exception. The wake lock is the only state held between calls. The CPU serial is read once,
 * lazily, and shared by every serial-number path. Some helpers reach hidden framework members
 * through reflection.
 */
package com.xyz.base.utils

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.app.usage.UsageStats
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.os.Process
import android.os.SystemClock
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.view.View
import android.view.accessibility.AccessibilityManager
import java.io.File
import java.net.NetworkInterface
import java.security.MessageDigest

object AndroidUtil {
    private val TAG = "Utils"

    /**
     * Tries eth0 first, then wlan0. Each hardware-address byte becomes two upper-case hex digits
     * plus a colon, and the trailing colon is then removed; e.g. bytes 0x0A,0x1B give "0A:1B". A
     * null hardware address fails the non-null ByteArray declaration and is caught like any other
     * error, giving the placeholder.
     */
    fun getMac(): String {
        val buf = StringBuilder()
        try {
            var networkInterface = NetworkInterface.getByName("eth0")
            if (networkInterface == null) {
                networkInterface = NetworkInterface.getByName("wlan0")
            }
            if (networkInterface == null) {
                return "00:00:00:00:00:00"
            }
            val addr: ByteArray = networkInterface.hardwareAddress
            for (b in addr) {
                buf.append(String.format("%02X:", b))
            }
            if (buf.isNotEmpty()) {
                buf.deleteCharAt(buf.length - 1)
            }
            return buf.toString()
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
            return "00:00:00:00:00:00"
        }
    }

    fun getSerial(): String {
        var serial: String? = null
        try {
            // From Android O the serial comes from Build.getSerial, which can throw without the
            // phone-state permission; that failure is swallowed so the property fallback below
            // still runs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    serial = Build.getSerial()
                } catch (throwable: Throwable) {
                }

            } else {
                serial = Build.SERIAL
            }
            // An empty or missing serial from either branch falls back to the ro.serialno system
            // property, with "none" as that lookup's default.
            if (TextUtils.isEmpty(serial)) {
                serial = SysPropUtil.get("ro.serialno", "none")
            }
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
        }

        // The !! is reached only for a non-empty value, so the result is never null, and every
        // failed or empty lookup ends as "none".
        return if (TextUtils.isEmpty(serial)) "none" else serial!!
    }

    /**
     * Context-free shortcut that always takes the CPU-serial path of getXyzSn.
     */
    val sn: String
        get() = getXyzSn()

    /**
     * The base identifier is the CPU serial when no context is given, when the device is
     * large-screen and has no SIM, or when the telephony call throws. Otherwise it is the
     * TelephonyManager device ID. Either result then gets the check suffix.
     */
    fun getXyzSn(context: Context? = null): String {
        var sn: String

        if (context == null) {
            //无法获取context的情况
            sn = cpuSn
        } else {
            try {
                sn = if (isNonPhone(context) && !isHasSimCard(context)) {
                    cpuSn
                } else {
                    (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).deviceId
                }
            } catch (e: Throwable) {
                sn = cpuSn
            }

        }
        return addSelfCheckSuffix(sn)
    }

    /**
     * Computed on first access and cached for the rest of the process, so every CPU-path call of
     * sn or getXyzSn reuses the same string.
     */
    val cpuSn: String by lazy {
        readCpuSn()
    }

    /**
     * Infix 'and' binds tighter than '>=', so this is the screen size bits at
     * SCREENLAYOUT_SIZE_LARGE or above, i.e. LARGE or XLARGE.
     */
    @SuppressLint("WrongConstant")
    fun isNonPhone(context: Context): Boolean {
        // Starts true, so a configuration that can't be read makes the device count as non-phone.
        var isNonPhone = true
        try {
            // Example: size bits equal to SCREENLAYOUT_SIZE_XLARGE give true, while
            // SCREENLAYOUT_SIZE_NORMAL gives false.
            isNonPhone = context
                    .resources
                    .configuration
                    .screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK >= Configuration.SCREENLAYOUT_SIZE_LARGE
        } catch (e: Throwable) {

        }

        return isNonPhone
    }

    fun isHasSimCard(context: Context): Boolean {
        var hasSimCard = false
        try {
            val mTelephonyMgr = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // Only UNKNOWN and ABSENT count as no SIM. Every other state, including not-ready or
            // PIN-required, counts as a card present. A thrown error leaves the result false.
            when (mTelephonyMgr.simState) {
                TelephonyManager.SIM_STATE_UNKNOWN -> hasSimCard = false
                TelephonyManager.SIM_STATE_ABSENT -> hasSimCard = false
                else -> hasSimCard = true
            }

        } catch (e: Throwable) {

        }

        return hasSimCard
    }

    /**
     * Appends the first six characters of EncodeUtil.md5Encode32 of the value itself, so a holder
     * can recompute them to check it. A blank input returns an empty string instead of a suffix
     * alone.
     */
    private fun addSelfCheckSuffix(sn: String): String {
        return if (sn.isBlank()) {
            ""
        } else sn + EncodeUtil.md5Encode32(sn).substring(0, 6)

    }

    /**
     * Lock created by the last enabling keepScreenOn call; a disabling call releases it and sets
     * this back to null.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    /**
     * 保持屏幕常亮
     */
    fun keepScreenOn(context: Context, enable: Boolean) {
        if (enable) {
            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            // A still-held earlier lock is released before it is replaced, so repeated enabling
            // calls do not stack locks.
            if (wakeLock?.isHeld == true) wakeLock?.release()
            wakeLock = pm.newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ON_AFTER_RELEASE,
                    "==KeepScreenOn==")
            // The ten-minute timeout lets the system drop the lock on its own if no disabling call
            // arrives.
            wakeLock!!.acquire(10 * 60 * 1000L /* 10 minutes */)
        } else {
            if (wakeLock != null) {
                wakeLock!!.release()
                wakeLock = null
            }
        }
    }

    fun checkPermission(context: Context, permission: String): Boolean {
        // Checks the permission for this app's own package name through PackageManager.
        return PackageManager.PERMISSION_GRANTED == context.packageManager
                .checkPermission(permission, context.packageName)
    }

    fun getApplicationMetaData(context: Context, key: String, def: String): String {
        var value = def
        try {
            val ai = context.packageManager
                    .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            // A missing meta-data bundle throws and is caught, so it leaves the default, as does a
            // missing key. Other values go through toString; e.g. integer meta-data 42 becomes
            // "42".
            val obj = ai.metaData.get(key)
            if (obj != null) {
                value = obj.toString()
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }

        return value
    }

    /**
     * 判断一个Activity是否在前台
     */
    fun isForeground(activity: Activity): Boolean {
        return isForeground(activity, activity.javaClass.name)
    }

    /**
     * 判断一个Activity是否在前台
     */
    fun isForeground(context: Context?, className: String): Boolean {
        if (context == null) return false
        if (TextUtils.isEmpty(className)) return false
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Only the single most recent task is examined, and its top activity's full class name
        // must match exactly. On newer releases getRunningTasks may report only the caller's own
        // tasks.
        val list = am.getRunningTasks(1)
        if (list != null && list.size > 0) {
            val cpn = list[0].topActivity
            if (className == cpn?.className) {
                return true
            }
        }
        return false
    }

    /**
     * 获取前台应用包名 Note:需要权限：android.Manifest.permission.GET_TASKS
     * <uses-permission android:name="android.permission.GET_TASKS" />
     */
    fun getForegroundPackage(context: Context): String? {
        var topPackageName: String? = null
        try {
            // From Lollipop MR1 the answer comes from usage statistics over all recorded time: the
            // package with the latest lastTimeUsed wins. Without usage-access permission the list
            // is typically empty, so the result stays null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                val mUsageStatsManager =
                        context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
                val endTime = System.currentTimeMillis()

                val usageStatsList = mUsageStatsManager
                        .queryUsageStats(UsageStatsManager.INTERVAL_BEST, 0, endTime)

                val usageStatsIterator = usageStatsList.iterator()
                var currentUsageStats: UsageStats? = null
                while (usageStatsIterator.hasNext()) {
                    var newUsageStats: UsageStats? = usageStatsIterator.next()
                    // Because the comparison is strict, a tie keeps the entry seen first.
                    if (currentUsageStats == null || newUsageStats!!
                                    .lastTimeUsed > currentUsageStats.lastTimeUsed) {
                        currentUsageStats = newUsageStats
                    }
                }
                currentUsageStats?.let { topPackageName = it.packageName }
            } else {
                val activityManager =
                        context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

                // Index 0 of an empty task list throws, and the catch below turns that into a null
                // result.
                val taskInfo: ActivityManager.RunningTaskInfo? = activityManager.getRunningTasks(1)[0]

                topPackageName = taskInfo?.topActivity?.packageName
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return topPackageName
    }


    /**
     * 跳转到本应用的设置详情
     */
    fun gotoAppDetailSetting(context: Context) {
        @SuppressLint("InlinedApi")
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The package URI picks this app's page, and FLAG_ACTIVITY_NEW_TASK lets a non-Activity
        // context start it.
        intent.data = Uri.fromParts("package", context.packageName, null)
        context.startActivity(intent)
    }

    fun fileMd5Checksum(file: File): String {
        // A missing file gives an empty string. Otherwise the whole file is read into memory
        // before hashing, and each of the 16 digest bytes becomes two lower-case hex digits,
        // giving 32 characters.
        if (file.exists().not()) return ""
        val byteArray = MessageDigest.getInstance("MD5").digest(file.readBytes())
        return byteArray.joinToString("") { formatByte(it) }
    }

    /**
     * fix android pie window focus lost bug
     */
    fun setWindowFocus(view: View, hasWindowFocus: Boolean) {
        // Acts only on API 28 and does nothing on any other version.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.P) {
            return
        }
        // Recurses up the parents until it reaches the first parent that is not a View; the
        // reflective lookups below run on that object only.
        val parent = view.parent
        if (parent is View) {
            setWindowFocus(parent, hasWindowFocus)
            return
        }
        if (parent == null) {
            return
        }
        try {
            val attachInfoField = parent.javaClass.getDeclaredField("mAttachInfo")
            attachInfoField.isAccessible = true
            val attachInfo = attachInfoField.get(parent)
            var oldHasWindowFocus: Any? = null
            var newHasWindowFocus: Any? = null
            // Overwrites the hidden mHasWindowFocus flag on the attach-info object and logs its
            // value before and after. A missing field or denied access throws, which is logged and
            // swallowed.
            val mHasWindowFocus = attachInfo?.javaClass?.getDeclaredField("mHasWindowFocus")
            mHasWindowFocus?.let {
                it.isAccessible = true
            }
            oldHasWindowFocus = mHasWindowFocus?.get(attachInfo)
            mHasWindowFocus?.set(attachInfo, hasWindowFocus)
            newHasWindowFocus = mHasWindowFocus?.get(attachInfo)
            L.w("fixWindowFocusLost >>> $oldHasWindowFocus -> $newHasWindowFocus")
        } catch (e: Exception) {
            L.wtf("fixWindowFocusLost >>> $e")
            e.printStackTrace()
        }
    }

    //系统启动时间
    fun systemBootTime() = System.currentTimeMillis() - SystemClock.elapsedRealtime()

    /**
     * 开启无障碍辅助权限
     */
    fun <T : AccessibilityService> enableAccessibilityService(
            context: Context,
            clazz: Class<T>
    ) {
        // Entries in the secure enabled-services setting take the form package/class name, which
        // is what this builds.
        val serviceId = context.packageName + "/" + clazz.name
        //获取当前已经开启的辅助服务ID
        var accessibilityListStr =
                Settings.Secure.getString(
                        context.contentResolver,
                        Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
                ) ?: ""

        L.i("enabled_accessibility_services_list $accessibilityListStr")
        // This is a substring test, so any entry that contains this ID counts as already enabled,
        // and then nothing is written.
        if (accessibilityListStr.contains(serviceId)) {
            L.d("$clazz is enabled, return")
            return
        }
        // A colon separates entries. When the setting was empty, the result starts with the colon,
        // e.g. ":com.app/com.app.Svc".
        accessibilityListStr += ":$serviceId"
        //重新设置上辅助服务列表
        Settings.Secure.putString(
                context.contentResolver,
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                accessibilityListStr
        )
        // Also turns on the global accessibility switch. Writing secure settings needs a
        // permission such as WRITE_SECURE_SETTINGS; without it these calls throw
        // SecurityException.
        Settings.Secure.putInt(
                context.contentResolver,
                Settings.Secure.ACCESSIBILITY_ENABLED, 1
        )
    }

    fun <T : AccessibilityService> isAccessibilityServiceEnable(
            context: Context,
            clazz: Class<T>
    ): Boolean {
        val accessibilityManager =
                context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager

        // Lists only services registered with generic feedback and matches any service ID that
        // contains the class name. The run and elvis steps turn found or not found into a Boolean.
        return accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_GENERIC)
                .find {
                    it.id.contains(clazz.name)
                }
                ?.run {
                    true
                }
                ?: false
    }

    /**
     * Member extensions, so they are callable only with AndroidUtil in scope as a receiver, e.g.
     * inside with(AndroidUtil).
     */
    fun Class<out AccessibilityService>.isEnable(context: Context) =
            isAccessibilityServiceEnable(context, this)

    fun Class<out AccessibilityService>.enable(context: Context) =
            enableAccessibilityService(context, this)

    fun getMountedUsbPath(context: Context): List<String> {
        val storageManager = context.getSystemService(Context.STORAGE_SERVICE) as StorageManager

        // The hidden getVolumeList is reached by reflection, and its volumes are kept only when
        // reflective isRemovable is true and isEmulated is false. A volume whose calls throw is
        // dropped.
        val getVolumeList = StorageManager::class.java.getMethod("getVolumeList")
        getVolumeList.isAccessible = true
        return ((getVolumeList.invoke(storageManager) as? Array<Any>)?.filterNotNull()?.filter {
            try {
                val isRemovable =
                        it.javaClass.getMethod("isRemovable").invoke(it).toString().toBoolean()
                val isEmulated =
                        it.javaClass.getMethod("isEmulated").invoke(it).toString().toBoolean()

                isRemovable && isEmulated.not()
            } catch (e: Exception) {
                false
            }
        } ?: emptyList()).mapNotNull {
            try {
                // Each kept volume contributes its getPath result as a string, and a volume whose
                // call throws is skipped.
                it.javaClass.getMethod("getPath").invoke(it).toString()
            } catch (e: Exception) {
                null
            }
        }
                .let {
                    // Only when the first route finds nothing and the API is Nougat or later does
                    // it retry with the public storageVolumes list, using each volume's hidden
                    // getInternalPath. Otherwise the first list is returned as it is.
                    if (it.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        storageManager.storageVolumes
                                .filter {
                                    it.isRemovable && it.isEmulated.not()
                                }
                                .mapNotNull { sv ->
                                    try {
                                        val getInternalPath =
                                                StorageVolume::class.java.getMethod("getInternalPath")
                                        getInternalPath.isAccessible = true
                                        getInternalPath.invoke(sv) as String
                                    } catch (e: Throwable) {
                                        null
                                    }

                                }
                    } else {
                        it
                    }
                }
    }

    /**
     * Finds this process by PID among the running app processes and compares its name with the
     * package name, which is the main process's default name. Processes with a suffix such as
     * ":remote" give false, and so does a PID that is not listed.
     */
    fun isMainProcess(context: Context): Boolean {
        val manager: ActivityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val myPid = Process.myPid()
        val processes = manager.runningAppProcesses
        for (process in processes) {
            if (myPid == process.pid) {
                val processName = process.processName
                return context.packageName == processName
            }
        }
        return false
    }

    /** Two lower-case hex digits of an unsigned byte, as EncodeUtil.fileMd5Checksum writes them. */
    private fun formatByte(b: Byte): String = String.format("%02x", b.toInt() and 0xff)

    /** The CPU serial, the "Serial" line of cpuinfo. */
    private fun readCpuSn(): String = DeviceUtil.getCpuSn()
}
