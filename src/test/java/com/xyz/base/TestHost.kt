/*
 * Shared set-up for the Robolectric tests, kept in one object so the backend and the static state
 * it sets are shared by every test that uses it. start writes the device ID and the URL properties
 * before creating the providers, so their set-up already sees the backend. await, resetUrls and
 * installAgent let tests wait on main-thread work, make a service read its URLs again, and make an
 * agent answer.
 */
package com.xyz.base

import android.content.ComponentName
import android.content.IntentFilter
import android.os.Looper
import com.android.agent.api.ipinfo.IpInfo
import com.android.agent.standin.StandInAgentService
import com.xyz.base.service.UrlManager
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
    /**
     * One property per service: "live" becomes persist.sys.live_base_url.
     */
    val ARRAYS = listOf("auth", "live", "mobile", "epg", "product", "ui", "app", "ip_api", "vod", "user",
        "vlive", "device", "ota", "reporter", "speech", "ktv", "download")

    /**
     * Started on first access and never stopped here, so its requests pile up across tests.
     */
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
        // The DoH URL always goes to the backend, whichever url is passed.
        SysPropUtil.set("sys.doh.url", "${backend.url}dns-query")
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    fun await(condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            // Lets posted main-thread work run between checks.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            Thread.sleep(20)
        }
        // One last check after the deadline; callers may ignore the result.
        return condition()
    }

    /** Forgets the URL iterator of a service, so its next call reads the settings again. */
    fun resetUrls(clazz: Class<*>) {
        // Kotlin keeps a by-lazy property in a field ending in $delegate, so renaming baseUrls in
        // UrlManager makes this throw NoSuchFieldException.
        val field = UrlManager::class.java.getDeclaredField("baseUrls\$delegate").apply { isAccessible = true }
        (field.get(UrlManager) as Lazy<MutableMap<Class<*>, *>>).value.remove(clazz)
    }

    /** Installs the stand-in agent app, answering with the given IP information. */
    fun installAgent(ipInfo: IpInfo?) {
        val app = RuntimeEnvironment.getApplication()
        val component = ComponentName("com.android.agent", StandInAgentService::class.java.name)
        shadowOf(app.packageManager).addServiceIfNotPresent(component)
        shadowOf(app.packageManager).addIntentFilterForService(component, IntentFilter("com.android.agent.action.SERVICE"))
        shadowOf(app).setComponentNameAndServiceForBindService(component, StandInAgentService.binder)
        // A shared static that later tests see until it is set again.
        StandInAgentService.ipInfo = ipInfo
    }
}
