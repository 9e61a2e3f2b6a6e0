/*
 * Installs and uninstalls packages through the platform PackageInstaller without a prompt, and
 * starts or binds services for this process's user with fallbacks. The package functions report
 * twice: the Boolean return only says whether the request reached the system, while onCompleted
 * gets the final result, at once on early failure or later via a ResultReceiver broadcast. Each
 * registers its callback with ResultReceiver before committing, so it is in place when the status
 * arrives.
 */
package com.xyz.base.utils.kt

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import android.os.UserHandle
import com.xyz.base.utils.PackageUtils
import com.xyz.base.utils.ResultReceiver
import java.io.File
import java.io.IOException
import kotlin.jvm.Throws

@Throws(IOException::class)
fun Context.installPackageQuietly(file: File, onCompleted: (Boolean) -> Unit): Boolean {
    // canonicalPath sits outside the try, so its IOException reaches the caller instead of
    // onCompleted.
    val path = file.canonicalPath
    val packageInfo = packageManager.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES)
    if (packageInfo == null) {
        onCompleted(false)
        return false
    }
    val oldPackageInfo = runCatching {
        packageManager.getPackageInfo(packageInfo.packageName, PackageManager.GET_ACTIVITIES)
    }.getOrNull()
    // Only upgrades pass: with version 5 installed, an archive of version 5 or lower is rejected
    // and version 6 proceeds.
    if (oldPackageInfo != null && packageInfo.versionCode <= oldPackageInfo.versionCode) {
        onCompleted(false)
        return false
    }
    return try {
        val packageInstaller = packageManager.packageInstaller
        val sessionParams = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        sessionParams.setSize(file.length())
        val sessionId = packageInstaller.createSession(sessionParams)
        val session = packageInstaller.openSession(sessionId)
        // The whole file becomes one session entry named after the file, and fsync forces it to
        // storage before the streams close and the session is committed.
        val out = session.openWrite(file.name, 0, file.length())
        val input = file.inputStream()
        input.readTo(out)
        session.fsync(out)
        input.close()
        out.close()
        ResultReceiver.add(oldPackageInfo?.packageName, object : (Context, Intent?) -> Unit {
            override fun invoke(context: Context, intent: Intent?) {
                // one-shot callback: unregister itself before reporting
                ResultReceiver.remove(this)
                // A missing intent or extra counts as STATUS_FAILURE.
                onCompleted((intent?.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                    ?: PackageInstaller.STATUS_FAILURE) == PackageInstaller.STATUS_SUCCESS)
            }
        })
        // Request code 1 with FLAG_UPDATE_CURRENT makes both functions share one PendingIntent,
        // refreshed on each call; from Android 12 a mutability flag is required, and mutable lets
        // the installer add EXTRA_STATUS.
        val pi = PendingIntent.getBroadcast(
            this, 1,
            Intent(this, ResultReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        )
        session.commit(pi.intentSender)
        true
    } catch (e: Throwable) {
        // Any failure while writing or committing reports false both to onCompleted and as the
        // return value.
        e.printStackTrace()
        onCompleted(false)
        false
    }
}

fun Context.uninstallPackageQuietly(packageName: String, onCompleted: (Boolean) -> Unit): Boolean {
    if (!PackageUtils.isInstalled(this, packageName)) {
        onCompleted(false)
        return false
    }
    return try {
        ResultReceiver.add(packageName, object : (Context, Intent?) -> Unit {
            override fun invoke(context: Context, intent: Intent?) {
                // one-shot callback: unregister itself before reporting
                ResultReceiver.remove(this)
                onCompleted((intent?.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                    ?: PackageInstaller.STATUS_FAILURE) == PackageInstaller.STATUS_SUCCESS)
            }
        })
        val pi = PendingIntent.getBroadcast(
            this, 1,
            Intent(this, ResultReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        )
        packageManager.packageInstaller.uninstall(packageName, pi.intentSender)
        true
    } catch (e: Throwable) {
        e.printStackTrace()
        onCompleted(false)
        false
    }
}

fun Context.startServiceAsSys(intent: Intent) {
    // Calls the hidden startServiceAsUser by reflection; any failure, including one thrown by the
    // start itself, falls back to plain startService.
    runCatching {
        val call = Context::class.java.getMethod(
            "startServiceAsUser",
            Intent::class.java,
            UserHandle::class.java
        )
        call.isAccessible = true
        call.invoke(this, intent, selfUserHandle)
    }.onFailure {
        startService(intent)
    }
}

fun Context.bindServiceAsSys(intent: Intent, serviceConnection: ServiceConnection, flags: Int) {
    runCatching {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // A null selfUserHandle makes the non-null assertion throw, which runCatching turns
            // into the bindService fallback.
            bindServiceAsUser(intent, serviceConnection, flags, selfUserHandle!!)
        } else {
            bindService(intent, serviceConnection, flags)
        }
    }.onFailure {
        bindService(intent, serviceConnection, flags)
    }
}
