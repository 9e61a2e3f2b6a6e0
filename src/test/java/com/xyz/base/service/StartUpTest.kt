/*
 * Checks that TestHost.start brings up the library's background setup: the retry-host file is
 * written and loaded, DoH picks up the country, and services answer through their proxies. It also
 * checks that per-service HTTP settings stay separate, that the host-switch predicate sorts
 * errors, and that SvcSecInstance can be torn down and rebuilt. Setup runs asynchronously, so its
 * states are polled with TestHost.await rather than asserted at once.
 */
package com.xyz.base.service

import org.robolectric.RuntimeEnvironment
import android.content.Context
import com.xyz.base.TestHost
import com.xyz.base.app.yesapi.ChangedHostForRetryInterceptor
import com.xyz.base.app.yesapi.doh.DoH
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.xyz.base.service.svc.SvcSecInstance
import com.xyz.base.utils.DeviceUtil
import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse

@RunWith(RobolectricTestRunner::class)
class StartUpTest {

    @Test
    fun providersStartTheLibrary() {
        TestHost.start()
        val context: Context = RuntimeEnvironment.getApplication()
        // the retry-hosts file comes from ProductService and is loaded into the host-switch lists
        val file = File(context.filesDir, ServiceInitialContentProvider.RETRY_HOST_FILENAME)
        assertTrue(TestHost.await { file.exists() &&
                ChangedHostForRetryInterceptor.getRetryHostList("ip-api.com").isNotEmpty() })
        // The only retry host for ip-api.com is the backend's loopback address, with the port
        // taken from after the last colon of backend.url and the trailing slash removed.
        assertEquals(listOf("127.0.0.1:${TestHost.backend.url.substringAfterLast(':').trimEnd('/')}"),
            ChangedHostForRetryInterceptor.getRetryHostList("ip-api.com"))
        // DoH takes the country code of the IP info
        assertTrue(TestHost.await { DoH.mCountryCode == TestHost.backend.callerCountryCode })
        // every service is registered and answers through its proxy
        val online = ServiceProvider.getAuthService().online().blockingFirst()
        assertEquals("0000", online.code)
        // auth's 5 s timeouts and locate's redirects-off stay theirs: another service waits 6 s for
        // an answer and follows its redirect
        TestHost.backend.intercept = { r ->
            if (r.path!!.startsWith("/api/pro/package/getName?") && !r.path!!.contains("moved"))
                MockResponse().setResponseCode(302).setHeader("Location", r.path + "&moved=1").setHeadersDelay(6, TimeUnit.SECONDS)
            else null
        }
        try {
            assertEquals("com.example.player,com.example.guide", ServiceProvider.getDeviceService().getAuthPackages().blockingFirst().result)
        } finally {
            // Reset in finally, so a failed assertion cannot leave later requests redirected and
            // delayed.
            TestHost.backend.intercept = null
        }
        // the host-switch predicate: a timeout and a failed DNS over HTTPS end the host switch, other I/O errors go on
        val predicate = ChangedHostForRetryInterceptor::class.java.getDeclaredField("retryInterceptor")
            .apply { isAccessible = true }.get(null) as (Throwable) -> Boolean
        // SocketTimeoutException and DOHFailException map to true, while a plain IOException maps
        // to false.
        assertEquals(listOf(true, true, false), listOf(SocketTimeoutException(), DoH.DOHFailException("h"), IOException()).map(predicate))
        // deinit ends the published SvcSec; an init with other ids, then with these again, gives new ones
        val sec = SvcSecInstance.get()
        val sn = SvcSecInstance.sn
        // After deinit, the instance obtained before refuses to encrypt.
        SvcSecInstance.deinit()
        assertTrue(runCatching { sec.encrypt_requeset("x") }.isFailure)
        SvcSecInstance.init(context, DeviceUtil.getMac(), "other")
        // init publishes its instance asynchronously, so get() is polled until it succeeds.
        assertTrue(TestHost.await { runCatching { SvcSecInstance.get() }.isSuccess })
        val other = SvcSecInstance.get()
        SvcSecInstance.init(context, DeviceUtil.getMac(), sn)
        // Re-initialising with the original serial must give an instance distinct from the one
        // built for "other".
        assertTrue(TestHost.await { runCatching { SvcSecInstance.get() }.getOrNull().let { it != null && it !== other } })
        assertTrue(SvcSecInstance.get().encrypt_requeset("x").isNotEmpty())
    }
}
