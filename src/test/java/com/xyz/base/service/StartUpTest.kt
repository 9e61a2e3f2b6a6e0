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
import java.io.File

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
        assertEquals(listOf("127.0.0.1:${TestHost.backend.url.substringAfterLast(':').trimEnd('/')}"),
            ChangedHostForRetryInterceptor.getRetryHostList("ip-api.com"))
        // DoH takes the country code of the IP info
        assertTrue(TestHost.await { DoH.mCountryCode == TestHost.backend.callerCountryCode })
        // every service is registered and answers through its proxy
        val online = ServiceProvider.getAuthService().online().blockingFirst()
        assertEquals("0000", online.code)
    }
}
