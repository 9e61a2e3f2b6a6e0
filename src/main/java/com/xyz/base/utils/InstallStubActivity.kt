/*
 * Gets the install-unknown-apps permission on Android 8.0 and later, then installs the APK path
 * given in the "file" extra. onCreate opens this package's settings page, and onActivityResult
 * checks the permission again, then either hands the path to PackageUtils.installApkFile or shows
 * a toast.
 */
package com.xyz.base.utils

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class InstallStubActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
            startActivityForResult(
                Intent(
                    android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:$packageName")
                ), REQUEST_CODE
            )
        } else {
            // Finishes without installing when the permission is already held or the OS predates
            // it.
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Installs once the permission is granted (the settings screen returns a cancel even then)
        // and the launching intent carries a "file" extra.
        if (requestCode == REQUEST_CODE && packageManager.canRequestPackageInstalls()) {
            intent.getStringExtra("file")?.let { PackageUtils.installApkFile(this, it, false) }
        } else {
            Toast.makeText(this, "Fail to install.", Toast.LENGTH_SHORT).show()
        }
        finish()
    }

    companion object {
        const val REQUEST_CODE = 9009
    }
}
