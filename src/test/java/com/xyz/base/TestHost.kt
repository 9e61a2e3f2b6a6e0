package com.xyz.base

import android.os.Looper
import android.provider.Settings
import com.xyz.base.app.AppInitialContentProvider
import com.xyz.base.service.ServiceInitialContentProvider
import com.xyz.base.utils.SysPropUtil
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInBackend

/**
 * Does the host's part, as Android would: the stand-in backend, the settings that point the
 * library at it, then both content providers, the app's first.
 */
object TestHost {
    val ARRAYS = listOf("auth", "live", "mobile", "epg", "product", "ui", "app", "ip_api", "vod", "user",
        "vlive", "device", "ota", "reporter", "speech", "ktv", "download")

    val backend: StandInBackend by lazy { StandInBackend().start() }

    fun start() {
        // a device always has an ANDROID_ID; Robolectric's has none
        val app = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        pointAt(backend.url)
        Robolectric.setupContentProvider(AppInitialContentProvider::class.java)
        Robolectric.setupContentProvider(ServiceInitialContentProvider::class.java)
    }

    fun pointAt(url: String) {
        ARRAYS.forEach { SysPropUtil.set("persist.sys.${it}_base_url", url) }
        SysPropUtil.set("sys.doh.url", "${backend.url}dns-query")
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    fun await(condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            Thread.sleep(20)
        }
        return condition()
    }
}
