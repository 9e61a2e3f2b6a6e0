/*
 * Gathers Android package-manager helpers in one singleton: reading signatures, versions, labels
 * and icons from installed packages or APK archives, granting permissions, installing,
 * uninstalling, clearing data and measuring storage. The silent install and uninstall paths turn
 * installer callbacks into a Boolean through a CountDownLatch, which is awaited only off the main
 * thread. Archive reads all go through withApkFile, which opens the file, runs the caller's block
 * and closes it, turning any failure into null. Most queries turn failure into an empty string,
 * -1, false or null, but getPackageVersionName, getPackageUpgradeTime and hasEntry let
 * PackageManager exceptions reach the caller.
 */
package com.xyz.base.utils

import android.app.ActivityManager
import android.app.usage.StorageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.IPackageDataObserver
import android.content.pm.IPackageStatsObserver
import android.content.pm.PackageManager
import android.content.pm.PackageStats
import android.content.res.AssetManager
import android.content.res.Resources
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.os.UserHandle
import android.os.storage.StorageManager
import androidx.core.content.FileProvider
import com.jakewharton.processphoenix.ProcessPhoenix
import com.xyz.base.utils.kt.installPackageQuietly
import com.xyz.base.utils.kt.isMain
import com.xyz.base.utils.kt.isNotNull
import com.xyz.base.utils.kt.uninstallPackageQuietly
import java.io.File
import java.lang.reflect.Method
import java.util.concurrent.CountDownLatch
import net.dongliu.apk.parser.ApkFile

object PackageUtils {

    /********** Signature of package or apk file ****************************************************/

    fun getApkFileSignature(context: Context, file: File): String {
        // Resolving canonicalPath can throw IOException here, before the catching overload is
        // reached.
        return getApkFileSignature(context, file.canonicalPath)
    }

    fun getApkFileSignature(context: Context, file: String): String {
        // runCatching is inline, so the return inside it leaves this function directly; any
        // exception, or a null from the legacy path, yields an empty string.
        return runCatching {
            val pm = context.packageManager
            // From API 28 the signing-certificate API is tried first, and only a null or blank
            // result falls through to the older GET_SIGNATURES query. In both cases only the first
            // signer's certificate is used, as its hex character string.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val pInfo = pm.getPackageArchiveInfo(file, PackageManager.GET_SIGNING_CERTIFICATES)
                val sig = pInfo?.signingInfo?.apkContentsSigners?.getOrNull(0)?.toCharsString()
                if (!sig.isNullOrBlank()) return sig
            }
            val pInfo = pm.getPackageArchiveInfo(file, PackageManager.GET_SIGNATURES)
            pInfo?.signatures?.getOrNull(0)?.toCharsString()
        }.getOrNull() ?: ""
    }

    /**
     * get signature of package
     */
    fun getPackageSignature(context: Context, packageName: String): String {
        return runCatching {
            val pm = context.packageManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val pInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                val sig = pInfo?.signingInfo?.apkContentsSigners?.getOrNull(0)?.toCharsString()
                if (!sig.isNullOrBlank()) return sig
            }
            // The !! and [0] throw on a missing or empty signature array; runCatching turns that
            // into an empty string.
            pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures!![0].toCharsString()
        }.getOrNull() ?: ""
    }

    /********** Permission of package ***************************************************************/

    /**
     * grant permission for package
     */
    fun grantPermission(context: Context, packageName: String, vararg permissions: String = arrayOf()) {
        try {
            // An empty vararg means granting every permission the package declares in its
            // manifest; requestedPermissions can be null, hence orEmpty below.
            val needPermissions = if (permissions.isEmpty()) {
                context.packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
            } else {
                permissions
            }
            for (item in needPermissions.orEmpty()) {
                // Issues one shell command per permission, in order.
                CommandUtil.exec("pm grant $packageName $item")
            }
        } catch (e: Exception) {
            // The try wraps the whole loop, so the first failure stops every grant after it.
            println(e.message)
        }
    }

    /********** Install or uninstall of package *****************************************************/

    // Success
    val INSTALL_SUCCEEDED = 1
    // Failures
    val INSTALL_FAILED_ALREADY_EXISTS = -1
    val INSTALL_FAILED_INVALID_APK = -2
    val INSTALL_FAILED_INVALID_URI = -3
    val INSTALL_FAILED_INSUFFICIENT_STORAGE = -4
    val INSTALL_FAILED_DUPLICATE_PACKAGE = -5
    val INSTALL_FAILED_NO_SHARED_USER = -6
    val INSTALL_FAILED_UPDATE_INCOMPATIBLE = -7
    val INSTALL_FAILED_SHARED_USER_INCOMPATIBLE = -8
    val INSTALL_FAILED_MISSING_SHARED_LIBRARY = -9
    val INSTALL_FAILED_REPLACE_COULDNT_DELETE = -10
    val INSTALL_FAILED_DEXOPT = -11
    val INSTALL_FAILED_OLDER_SDK = -12
    val INSTALL_FAILED_CONFLICTING_PROVIDER = -13
    val INSTALL_FAILED_NEWER_SDK = -14
    val INSTALL_FAILED_TEST_ONLY = -15
    val INSTALL_FAILED_CPU_ABI_INCOMPATIBLE = -16
    val INSTALL_FAILED_MISSING_FEATURE = -17
    val INSTALL_FAILED_CONTAINER_ERROR = -18
    val INSTALL_FAILED_INVALID_INSTALL_LOCATION = -19
    val INSTALL_FAILED_MEDIA_UNAVAILABLE = -20
    val INSTALL_FAILED_VERIFICATION_TIMEOUT = -21
    val INSTALL_FAILED_VERIFICATION_FAILURE = -22
    val INSTALL_FAILED_PACKAGE_CHANGED = -23
    val INSTALL_FAILED_UID_CHANGED = -24
    val INSTALL_PARSE_FAILED_NOT_APK = -100
    val INSTALL_PARSE_FAILED_BAD_MANIFEST = -101
    val INSTALL_PARSE_FAILED_UNEXPECTED_EXCEPTION = -102
    val INSTALL_PARSE_FAILED_NO_CERTIFICATES = -103
    val INSTALL_PARSE_FAILED_INCONSISTENT_CERTIFICATES = -104
    val INSTALL_PARSE_FAILED_CERTIFICATE_ENCODING = -105
    val INSTALL_PARSE_FAILED_BAD_PACKAGE_NAME = -106
    val INSTALL_PARSE_FAILED_BAD_SHARED_USER_ID = -107
    val INSTALL_PARSE_FAILED_MANIFEST_MALFORMED = -108
    val INSTALL_PARSE_FAILED_MANIFEST_EMPTY = -109
    val INSTALL_FAILED_INTERNAL_ERROR = -110
    val INSTALL_FAILED_OTHER = -1000000

    // Uninstall results
    val DELETE_SUCCEEDED = 1
    /**
     * These codes are produced by the private uninstallPackage(String); only DELETE_SUCCEEDED is
     * compared against, in uninstallPackageN.
     */
    val DELETE_FAILED_INTERNAL_ERROR = -1
    val DELETE_FAILED_DEVICE_POLICY_MANAGER = -2
    val DELETE_FAILED_INVALID_PACKAGE = -3
    val DELETE_FAILED_PERMISSION_DENIED = -4

    /**
     * install package.
     */
    @JvmOverloads
    fun installApkFile(context: Context, path: String, silent: Boolean = true): Boolean {
        // @JvmOverloads also gives Java callers a version without silent, which then defaults to
        // true.
        return installApkFile(context, File(path), silent)
    }

    /**
     * install package.
     */
    @JvmOverloads
    @Suppress("DEPRECATION")
    fun installApkFile(
        context: Context,
        path: File,
        silent: Boolean = true
    ): Boolean {
        L.v("install package: %s", path)
        // Silent mode installs without user interaction; otherwise the system installer UI is
        // opened and the result only says whether it was launched.
        val res = if (silent) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                var result = false
                // The latch bridges the asynchronous installer callback to this synchronous return
                // value.
                val latch = CountDownLatch(1)
                var installed = context.installPackageQuietly(path) {
                    result = it
                    latch.countDown()
                }
                // Off the main thread, wait for the installer's callback.
                if (!Looper.myLooper().isMain()) {
                    latch.await()
                    installed = result
                }
                // On the main thread the latch is not awaited, so this is the value
                // installPackageQuietly returned immediately; the later callback writes only to
                // result, which is then no longer read.
                installed
            } else {
                // Below API 28, silent installation is delegated to CommandUtil with the absolute
                // path.
                CommandUtil.installPackage(path.absolutePath, context)
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Without the install-unknown-apps permission the request is handed to
                // InstallStubActivity with the path under the "file" extra, and false is returned
                // at once because nothing has been installed yet.
                if (!context.packageManager.canRequestPackageInstalls()) {
                    val intent = Intent(context, InstallStubActivity::class.java)
                    intent.putExtra("file", path.absolutePath)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                    return false
                }
            }
            val intent = Intent(Intent.ACTION_VIEW)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    .addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                intent.setDataAndType(
                    FileProvider.getUriForFile(
                        context,
                        context.applicationInfo.packageName + ".svc_support",
                        path
                    ),
                    "application/vnd.android.package-archive"
                )
            } else {
                intent.setDataAndType(
                    Uri.fromFile(path),
                    "application/vnd.android.package-archive"
                )
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            // True means only that the installer activity was started, not that the package was
            // installed.
            true
        }
        L.v("install: %s", res.toString())
        return res
    }

    /**
     * uninstall package.
     */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun uninstallPackage(
        context: Context,
        packageName: String,
        silent: Boolean = true
    ): Boolean {
        L.v("uninstall package: $packageName")
        // The non-silent path opens the system uninstall confirmation and reports true once it is
        // launched.
        val res = if (!silent) {
            val packageUri = Uri.parse("package:$packageName")
            val uninstallIntent = Intent(Intent.ACTION_DELETE, packageUri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(uninstallIntent)
            true
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // || short-circuits, so the shell pm uninstall runs first, then the quiet callback
            // route, then CommandUtil, stopping at the first that reports success.
            uninstallPackageN(packageName) || uninstallPackageLollipop(context, packageName) || CommandUtil.uninstallPackage(packageName)
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Below API 21 only the command route is available.
            CommandUtil.uninstallPackage(packageName)
        } else {
            uninstallPackageLollipop(context, packageName) || CommandUtil.uninstallPackage(packageName)
        }
        L.v("uninstall: $res")
        return res
    }

    /**
     * uninstall package on Lollipop(5.0)
     */
    @JvmStatic
    fun uninstallPackageLollipop(context: Context, packageName: String): Boolean {
        var result = false
        // A latch of one lets a background caller block until the uninstall callback reports.
        val latch = CountDownLatch(1)
        context.uninstallPackageQuietly(packageName) {
            result = it
            latch.countDown()
        }
        // On the main thread the result cannot be awaited and is assumed successful.
        var uninstalled = true
        // Off the main thread this blocks until the callback counts the latch down, then adopts
        // its result.
        if (!Looper.myLooper().isMain()) {
            latch.await()
            uninstalled = result
        }
        return uninstalled
    }

    /**
     * uninstall package on Nougat(7.0).
     */
    @JvmStatic
    fun uninstallPackageN(packageName: String): Boolean {
        // Collapses the detailed code to a Boolean: every code except DELETE_SUCCEEDED counts as
        // failure.
        return uninstallPackage(packageName) == DELETE_SUCCEEDED
    }

    private fun uninstallPackage(packageName: String): Int {
        // An empty name is rejected without running any shell command.
        if (packageName.isEmpty()) {
            return DELETE_FAILED_INVALID_PACKAGE
        }
        // Spaces are escaped so the name stays one shell argument, and root is used when
        // checkRootPermission reports it is available.
        val result = ShellUtilsFixed.execCommand(
            "LD_LIBRARY_PATH=/vendor/lib:/system/lib pm uninstall " + packageName.replace(" ", "\\ "),
            ShellUtilsFixed.checkRootPermission(),
            true
        )
        // Output containing "Success" or "success" counts as success; otherwise a null error
        // message gives an internal error, an error mentioning "Permission denied" gives
        // permission denied, and any other error is internal.
        return if (result.successMsg?.contains("Success") == true) {
            DELETE_SUCCEEDED
        } else if (result.successMsg?.contains("success") == true) {
            DELETE_SUCCEEDED
        } else if (result.errorMsg == null) {
            DELETE_FAILED_INTERNAL_ERROR
        } else if (result.errorMsg?.contains("Permission denied") == true) {
            DELETE_FAILED_PERMISSION_DENIED
        } else {
            DELETE_FAILED_INTERNAL_ERROR
        }
    }

    /********** Information of Apk file *************************************************************/

    /**
     * Returns package name of the Apk file [path].
     */
    fun getApkPackageName(context: Context, path: String): String? {
        return runCatching {
            // Only applicationInfo.packageName is read; parsing errors are printed and give null.
            context.packageManager.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES)?.applicationInfo?.packageName
        }.getOrElse { it.printStackTrace();null }
    }

    /**
     * Returns whether the file [path] is an Apk file.
     */
    @Suppress("UNUSED_ANONYMOUS_PARAMETER")
    fun isApkFile(path: String): Boolean {
        // The block itself cannot fail, so this is true exactly when ApkFile can open the path.
        return withApkFile(path) { true }.isNotNull()
    }

    /**
     * Returns the version code of the Apk file [path].
     */
    fun getApkVersionCode(context: Context, path: String): Long {
        // -1 marks an archive that cannot be opened or read.
        return withApkFile(path) { it.apkMeta.versionCode } ?: -1L
    }

    /**
     * Returns the version name of the Apk file [path].
     */
    fun getApkVersionName(context: Context, path: String): String {
        return withApkFile(path) { it.apkMeta.versionName } ?: ""
    }

    /**
     * Returns the label of the Apk file [file].
     */
    fun getApkFileLabel(context: Context, file: File): CharSequence {
        return withApkFile(file.canonicalPath) { it.apkMeta.label } ?: ""
    }

    /**
     * Returns the icon of the Apk file [file].
     */
    fun getApkFileIcon(context: Context, file: File): Drawable? {
        // Decodes the icon bytes stored in the archive into a drawable scaled by the current
        // resources; an archive without an icon entry gives null.
        return withApkFile(file.canonicalPath) { apk ->
            apk.iconFile?.data?.let { data ->
                BitmapDrawable(context.resources, BitmapFactory.decodeByteArray(data, 0, data.size))
            }
        }
    }

    /**
     * Returns a value by the Apk file.
     */
    fun <R> withApkFile(path: String, block: (ApkFile) -> R): R? {
        // If the archive cannot be opened, null is returned before block runs.
        val apkFile = try {
            ApkFile(path)
        } catch (e: Exception) {
            return null
        }
        // A block failure also gives null, so callers cannot tell an unreadable archive from a
        // block that threw or returned null.
        val result = runCatching { block(apkFile) }.getOrNull()
        // Closing happens whether or not block succeeded, so the archive is released after the
        // block throws.
        try {
            apkFile.close()
        } catch (e: Exception) {
            // close failures are ignored
        }
        return result
    }

    /**
     * Returns a value with resources of the Apk file.
     */
    fun <R> withApkFileResources(context: Context, file: File, block: (Resources) -> R): R? {
        return try {
            // Builds an AssetManager through reflection and adds the archive path with
            // addAssetPath, so resource IDs resolve against the APK. The current display metrics
            // and configuration select the qualifiers. The AssetManager is closed right after
            // block returns, so block must not keep the Resources for later use.
            val ap = AssetManager::class.java.newInstance()
            AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(ap, file.canonicalPath)
            block.invoke(Resources(ap, context.resources.displayMetrics, context.resources.configuration)).also { ap.close() }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /********** Information of package ***************************************************************/

    fun getPackageLabel(context: Context, packageName: String = context.packageName): String {
        // A lookup failure leaves info null, and the label then falls back to an empty string.
        val info = try {
            context.packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
        } catch (e: Exception) {
            null
        }
        return info?.applicationInfo?.loadLabel(context.packageManager)?.toString() ?: ""
    }

    /**
     * Synchronized on the object, so icon and banner lookups from different threads run one at a
     * time.
     */
    @Synchronized
    fun getPackageIcon(context: Context, packageName: String = context.packageName): Drawable? {
        var applicationInfo: ApplicationInfo?
        val pm: PackageManager? = context.applicationContext.packageManager
        applicationInfo = if (pm != null) {
            try {
                pm.getApplicationInfo(packageName, 0)
            } catch (ignored: PackageManager.NameNotFoundException) {
                // Only NameNotFoundException is caught; it is logged with the PackageManager and
                // name and turns into a null result.
                L.v(pm, packageName)
                null
            }
        } else {
            null
        }
        return if (applicationInfo == null) {
            null
        } else {
            // applicationInfo is non-null only in the branch where pm was non-null, so the !! is
            // reached only then.
            pm!!.getApplicationIcon(applicationInfo)
        }
    }

    @Synchronized
    fun getPackageBanner(context: Context, packageName: String = context.packageName): Drawable? {
        var applicationInfo: ApplicationInfo?
        val pm: PackageManager? = context.applicationContext.packageManager
        applicationInfo = if (pm != null) {
            try {
                pm.getApplicationInfo(packageName, 0)
            } catch (ignored: PackageManager.NameNotFoundException) {
                L.v(pm, packageName)
                null
            }
        } else {
            null
        }
        return if (applicationInfo == null) {
            null
        } else {
            // Returns null when the application declares no banner.
            pm!!.getApplicationBanner(applicationInfo)
        }
    }

    fun getPackageVersionCode(context: Context, packageName: String = context.packageName): Long {
        // longVersionCode needs API 28; on older devices the NoSuchMethodError is a Throwable that
        // runCatching catches, so versionCode is read instead, and -1 is returned if the package
        // is missing.
        return runCatching { context.packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES).longVersionCode }
            .getOrElse { runCatching { context.packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES).versionCode.toLong() }.getOrDefault(-1L) }
    }

    fun getPackageVersionName(context: Context, packageName: String = context.packageName): String {
        // Throws NameNotFoundException for a missing package; a null versionName becomes an empty
        // string.
        return context.packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES).versionName.orEmpty()
    }

    fun isInstalled(context: Context, packageName: String): Boolean {
        // getPackageInfo throws rather than returning null for a missing package, so false comes
        // from getOrDefault.
        return runCatching { context.packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES) != null }.getOrDefault(false)
    }

    fun hasEntry(context: Context, packageName: String = context.packageName): Boolean {
        val main = Intent(Intent.ACTION_MAIN)
        main.addCategory(Intent.CATEGORY_LAUNCHER)
        // True when any launcher activity visible to this app belongs to the package; an exception
        // from the query is not caught.
        return context.packageManager.queryIntentActivities(main, 0).any { it.activityInfo.packageName == packageName }
    }

    fun isSystemPackage(context: Context, packageName: String = context.packageName): Boolean {
        val packageManager = context.packageManager
        try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            // Infix and binds tighter than !=, so this reads (flags and FLAG_SYSTEM) != 0.
            return packageInfo.applicationInfo!!.flags and android.content.pm.ApplicationInfo.FLAG_SYSTEM != 0
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Returns whether startup the package.
     */
    fun startPackage(context: Context, packageName: String = context.packageName): Boolean {
        return try {
            // getLaunchIntentForPackage returns null for a package without a launcher activity;
            // startActivity then throws, which gives false.
            context.startActivity(context.packageManager.getLaunchIntentForPackage(packageName))
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Restart application.
     */
    fun reboot(context: Context) {
        // Restarts the whole process through ProcessPhoenix, unlike restart below, which only
        // relaunches the task.
        ProcessPhoenix.triggerRebirth(context)
    }

    /**
     * Restart the current application.
     */
    @Suppress("DEPRECATION")
    fun restart(context: Context) {
        // Does nothing when the app has no launch intent; the flags clear the existing task and
        // start the launcher activity in a fresh one.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        intent?.apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(this)
        }
    }

    fun getPackageUpgradeTime(context: Context, packageName: String): Long {
        // Milliseconds since the epoch; throws NameNotFoundException for a missing package.
        return context.packageManager.getPackageInfo(packageName, 0).lastUpdateTime
    }

    /********** Data of package **********************************************************************/

    /**
     * Clean up data of package.
     */
    @Suppress("UNCHECKED_CAST", "UNUSED_ANONYMOUS_PARAMETER")
    fun clearPackageData(context: Context, pkg: String) {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Only an exception from exec triggers the fallback; the command's output is not inspected
        // here.
        val cleared = runCatching { CommandUtil.exec("pm clear $pkg") }
        if (cleared.isFailure) {
            runCatching {
                // Calls the hidden clearApplicationUserData through reflection with no observer;
                // any failure is silently dropped.
                ActivityManager::class.java.getDeclaredMethod("clearApplicationUserData", String::class.java, IPackageDataObserver::class.java)
                    .invoke(activityManager, pkg, null)
            }
        }
    }

    /********** Size of package **********************************************************************/

    data class PackageSize(
        val appSize: Long,
        val dataSize: Long,
        val cacheSize: Long,
    )

    /**
     * Returns size of package.
     */
    @Suppress("UNCHECKED_CAST")
    fun getPackageSize(context: Context, pkg: String): PackageSize? {
        /**
         * An uninstalled package gives null before any size query.
         */
        if (!isInstalled(context, pkg)) return null
        return runCatching {
            val m: Method
            // Below API 26 the hidden getPackageSizeInfo is called by reflection and answers
            // through a callback; from API 26 StorageStatsManager answers synchronously.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                val pm = context.packageManager
                m = PackageManager::class.java.getMethod("getPackageSizeInfo", String::class.java, IPackageStatsObserver::class.java)
                val latch = CountDownLatch(1)
                var packageSize: PackageSize? = null
                // The query runs on its own thread while the caller blocks on the latch until the
                // callback or a failure counts it down.
                Thread {
                    // a failing query ends the wait with no size instead of escaping this thread
                    runCatching { m.invoke(
                        pm,
                        pkg,
                        object : IPackageStatsObserver.Stub() {
                            override fun onGetStatsCompleted(pStats: PackageStats?, succeeded: Boolean) {
                                // Maps code, data and cache sizes; a null stats object gives a
                                // null result.
                                packageSize = if (pStats != null) {
                                    PackageSize(pStats.codeSize, pStats.dataSize, pStats.cacheSize)
                                } else {
                                    null
                                }
                                latch.countDown()
                            }
                        }
                    ) }.onFailure { latch.countDown() }
                }.start()
                latch.await()
                // This return is non-local, leaving getPackageSize directly from inside
                // runCatching.
                return packageSize
            } else {
                val stm = (context.getSystemService(Context.STORAGE_STATS_SERVICE) as StorageStatsManager)
                // The package's uid picks the user whose storage is queried.
                val uid = context.packageManager.getApplicationInfo(pkg, PackageManager.GET_META_DATA).uid
                // Only the default internal volume is queried; querying another package needs
                // usage-stats access, and the SecurityException otherwise is caught below and
                // gives null.
                val stats = stm.queryStatsForPackage(StorageManager.UUID_DEFAULT, pkg, UserHandle.getUserHandleForUid(uid))
                return PackageSize(stats.appBytes, stats.dataBytes, stats.cacheBytes)
            }
        }.getOrElse { it.printStackTrace();null }
    }

}
