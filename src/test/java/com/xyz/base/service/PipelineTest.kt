package com.xyz.base.service

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import com.android.agent.api.ipinfo.IpInfo
import com.google.gson.reflect.TypeToken
import com.xyz.base.TestHost
import com.xyz.base.app.yesapi.ChangedHostForRetryInterceptor
import com.xyz.base.app.yesapi.ChangedHostForRetryInterceptor.Companion.setRetryInterceptor
import com.xyz.base.app.yesapi.EventLogListener
import com.xyz.base.app.yesapi.IEventListener
import com.xyz.base.app.yesapi.NullableConverterFactory
import com.xyz.base.app.yesapi.YesApi
import com.xyz.base.app.yesapi.doh.DoH
import com.xyz.base.service.auth.api.EmptyRequestBody
import com.xyz.base.service.auth.api.HelpConfigRequestBody
import com.xyz.base.service.device.api.DeviceService
import com.xyz.base.service.rxcache.OnlyCacheTimeoutStrategy
import com.xyz.base.service.rxcache.RxCacheHolder
import com.xyz.base.service.svc.BadRequestException
import com.xyz.base.service.svc.BadResponseException
import com.xyz.base.service.svc.BlockCheckInterceptor
import com.xyz.base.service.svc.InvalidNetworkResponseException
import com.xyz.base.utils.EncodeUtil
import com.xyz.base.utils.PackageUtils
import com.xyz.base.utils.SysPropUtil
import com.xyz.base.utils.kt.rootCause
import com.zchu.rxcache.data.ResultFrom
import com.zchu.rxcache.stategy.CacheStrategy
import io.reactivex.Observable
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET

@RunWith(RobolectricTestRunner::class)
class PipelineTest {
    /**
     * The one server shared by every test class, started on first use.
     */
    private val backend = TestHost.backend
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun start() = TestHost.start()

    @After
    fun clear() {
        backend.intercept = null
        // pointAt also resets the DoH URL, in case a test left it aimed elsewhere.
        TestHost.pointAt(backend.url)
    }

    /**
     * RecordedRequest paths include the query, so a prefix can also pick out the queries for one
     * DNS name.
     */
    private fun count(path: String) = backend.requests.count { it.path!!.startsWith(path) }

    /**
     * Returns what call threw; if it throws nothing, the !! fails the test.
     */
    private fun failure(call: () -> Any?): Throwable = runCatching { call() }.exceptionOrNull()!!

    @Test
    fun baseUrlsRotateOnIoErrorsOnly() {
        // A dead local port goes first, so the first device call has to fail over.
        SysPropUtil.set("persist.sys.device_base_url", "http://127.0.0.1:9/")
        // Without this, the list cached from an earlier call would still be used.
        TestHost.resetUrls(DeviceService::class.java)
        assertEquals(listOf("http://127.0.0.1:9/", backend.url), UrlManager.getServiceUrl(DeviceService::class.java))
        assertEquals("http://127.0.0.1:9/", UrlManager.current(DeviceService::class.java))
        // the dead port fails with an I/O error, the next URL answers
        val packages = ServiceProvider.getDeviceService().getAuthPackages().blockingFirst()
        assertEquals("com.example.player,com.example.guide", packages.result)
        // The backend stays current after failing over, so later calls start there.
        assertEquals(backend.url, UrlManager.current(DeviceService::class.java))
        // a refused answer is not retried
        val before = count("/api/aaa/auth/r.json")
        // register gets an answer that is refused, which is no I/O error, so exactly one request
        // reaches the backend.
        failure { ServiceProvider.getAuthService().register("code").blockingFirst() }
        assertEquals(before + 1, count("/api/aaa/auth/r.json"))
    }

    @Test
    fun answersAreDecryptedAndChecked() {
        val help = ServiceProvider.getAuthService().helpConfig("net", "VOD").blockingFirst()
        // The helpConfig answer was decrypted and parsed into beans.
        assertEquals("Help for Movies", help.result.first().title)
        val play = ServiceProvider.getLiveService().getUrl("http://media.example/a.m3u8", "").blockingFirst()
        assertTrue(play.result.startsWith("http://media.example/a.m3u8?token=st="))
        // The refusal has a BadResponseException with the server's code at its root, wrapped in a
        // BadRequestException whose message puts a bracketed code first.
        val refused = failure { ServiceProvider.getAuthService().stbRegister("x").blockingFirst() } as BadRequestException
        assertEquals("4010", (refused.rootCause as BadResponseException).retCode)
        assertEquals("[AU07-000-BRE]Request failed(4010)", refused.message)
        // a tag that is not this app's checksum, and a body that is not Base64
        backend.intercept = { r ->
            if (r.path == "/api/aaa/auth/svi/online")
                MockResponse().setBody(com.svc.crypt.SvcSec.encrypt(com.svc.crypt.SvcSec.commonKey(),
                    """{"code":"0000","tag":"other","longTime":1,"result":{}}"""))
            else if (r.path!!.startsWith("/api/aaa/live/livetype")) MockResponse().setBody("not base64!")
            else null
        }
        // Encrypted with the common key, so the answer decrypts and only its tag can fail it.
        val tag = failure { ServiceProvider.getAuthService().online().blockingFirst() }
        // Both failures reach the caller wrapped, hence rootCause.
        assertTrue(tag.rootCause is InvalidNetworkResponseException)
        val body = failure { ServiceProvider.getLiveService().getChannelCategory("t", 1, "LIVE").blockingFirst() }
        assertTrue(body.rootCause is InvalidNetworkResponseException)
    }

    @Test
    fun cacheStrategies() {
        val cache = RxCacheHolder.INSTANCE
        // TypeToken<Any> lets the cache hand back whatever it stored.
        val type = object : TypeToken<Any>() {}.type
        // the answer is saved in the background, then served from the cache
        val before = count("/api/aaa/help/getconfig.json")
        ServiceProvider.getAuthService().helpConfig("cached", "LIVE").blockingFirst()
        // Built like the service's own key: method, each argument as its toString, then the vpn
        // and proxy flags, here false.
        val helpKey = "helpConfig(arg0:${HelpConfigRequestBody("cached", "LIVE")}), vpn: false, proxy: false"
        // The save is not done when the call returns, so this polls; Observable.empty means a
        // remote that yields nothing.
        assertTrue(TestHost.await {
            CacheStrategy.onlyCache().execute(cache, helpKey, Observable.empty<Any>(), type).toList().blockingGet().size == 1
        })
        ServiceProvider.getAuthService().helpConfig("cached", "LIVE").blockingFirst()
        // The second identical call came from the cache: one request more in all.
        assertEquals(before + 1, count("/api/aaa/help/getconfig.json"))
        // an un-annotated call is never stored
        ServiceProvider.getAuthService().online().blockingFirst()
        val onlineKey = "online(arg0:${EmptyRequestBody()}), vpn: false, proxy: false"
        // A fixed wait gives any background save time to land before checking nothing was stored.
        Thread.sleep(100)
        assertTrue(CacheStrategy.onlyCache().execute(cache, onlineKey, Observable.empty<Any>(), type).toList().blockingGet().isEmpty())
        val fetched = AtomicInteger()
        // Each subscription fetches the next value, v1, v2 and so on, so the value shows which
        // call reached the remote.
        val source = Observable.fromCallable { "v${fetched.incrementAndGet()}" }
        // onlyCache on an empty key emits nothing and fetches nothing, so v1 is still unused.
        assertEquals(emptyList<Any>(), CacheStrategy.onlyCache().execute(cache, "k1", source, type).toList().blockingGet())
        // onlyRemote fetches v1 and stores it in the background.
        assertEquals("v1", CacheStrategy.onlyRemote().execute(cache, "k1", source, type).blockingFirst().data)
        assertTrue(TestHost.await { CacheStrategy.onlyCache().execute(cache, "k1", source, type).toList().blockingGet().size == 1 })
        // cacheAndRemote emits the memory copy v1 first, then a fresh fetch, v2.
        assertEquals(listOf(ResultFrom.Memory to "v1", ResultFrom.Remote to "v2"),
            CacheStrategy.cacheAndRemote().execute(cache, "k1", source, type).toList().blockingGet().map { it.from to it.data })
        // none fetches v3 and stores nothing under k2.
        assertEquals("v3", CacheStrategy.none().execute(cache, "k2", source, type).blockingFirst().data)
        assertTrue(CacheStrategy.onlyCache().execute(cache, "k2", source, type).toList().blockingGet().isEmpty())
        // OnlyCacheTimeout serves the stored value and refreshes it in the background once stale
        val timeout = OnlyCacheTimeoutStrategy(50)
        // A 50 ms timeout; on an empty key the first call fetches v4.
        assertEquals("v4", timeout.execute(cache, "k3", source, type).blockingFirst().data)
        assertTrue(TestHost.await { CacheStrategy.onlyCache().execute(cache, "k3", source, type).toList().blockingGet().size == 1 })
        // Makes the stored v4 older than 50 ms.
        Thread.sleep(100)
        // Stale, yet v4 comes back at once while a background fetch gets v5 and replaces it.
        assertEquals("v4", timeout.execute(cache, "k3", source, type).blockingFirst().data)
        assertTrue(TestHost.await { fetched.get() == 5 })
        assertTrue(TestHost.await { CacheStrategy.onlyCache().execute(cache, "k3", source, type).blockingFirst().data == "v5" })
    }

    @Test
    fun hostSwitch() {
        val client = YesApi.newDefaultOkHttpClientBuilder().build()
        // The port from the backend URL, e.g. a URL ending in ":8080/" gives 8080.
        val port = backend.url.substringAfterLast(':').trimEnd('/')
        // Requests to the unreachable host are retried on the listed host:port pairs, the first a
        // dead port and the second the backend.
        ChangedHostForRetryInterceptor.setRetryHostList("127.0.0.9", listOf("127.0.0.1:9", "127.0.0.1:$port"))
        val answer = client.newCall(Request.Builder().url("http://127.0.0.9:9/api/pro/package/getName").build()).execute()
        assertEquals(200, answer.code)
        // The request on the answer shows the host that finally answered.
        assertEquals("127.0.0.1", answer.request.url.host)
        // a 5xx is retried on the list too
        var first = true
        // Fails only the first request with 503; the retry gets the normal answer.
        backend.intercept = { if (first) { first = false; MockResponse().setResponseCode(503) } else null }
        // Lists the backend itself, so the retry goes back to the same server.
        ChangedHostForRetryInterceptor.setRetryHostList("127.0.0.1", listOf("127.0.0.1:$port"))
        assertEquals(200, client.newCall(Request.Builder().url("${backend.url}api/pro/package/getName").build()).execute().code)
        // an exception the predicate accepts is rethrown at once
        val field = ChangedHostForRetryInterceptor::class.java.getDeclaredField("retryInterceptor").apply { isAccessible = true }
        val previous = field.get(null)
        val attempts = backend.requests.size
        try {
            YesApi.setRetryInterceptor { it is java.net.ConnectException }
            val e = failure { client.newCall(Request.Builder().url("http://127.0.0.9:9/x").build()).execute() }
            assertTrue(e is java.net.ConnectException)
            // No request reached the backend, so no listed host was tried.
            assertEquals(attempts, backend.requests.size)
        } finally {
            field.set(null, previous)
            // The host list lives on the class, so it is emptied for later tests.
            ChangedHostForRetryInterceptor.setRetryHostList("127.0.0.1", emptyList())
        }
    }

    /**
     * Sends one request through a client holding only BlockCheckInterceptor and gives back its
     * status code or failure. It is enqueued and awaited with TestHost.await, which idles the main
     * looper; if nothing comes within ten seconds, result!! throws.
     */
    private fun blockChecked(header: Boolean = false): Result<Int> {
        val client = OkHttpClient.Builder().addInterceptor(BlockCheckInterceptor(context)).build()
        // With header set, the request carries the header that lets it past the VPN block.
        val request = Request.Builder().url("${backend.url}api/pro/package/getName")
            .apply { if (header) header("xyz-force-coche", "1800") }.build()
        var result: Result<Int>? = null
        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: java.io.IOException) { result = Result.failure(e) }
            override fun onResponse(call: Call, response: okhttp3.Response) { result = Result.success(response.code) }
        })
        TestHost.await { result != null }
        return result!!
    }

    @Test
    fun blockCheck() {
        // Marks the active network as a VPN in the shadow ConnectivityManager.
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val vpn = ShadowNetworkCapabilities.newInstance()
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, vpn)
        // no IP information from an agent: a VPN blocks the request
        com.android.agent.standin.StandInAgentService.ipInfo = null
        assertTrue(blockChecked().exceptionOrNull() is BlockCheckInterceptor.BlockVpnException)
        assertEquals(200, blockChecked(header = true).getOrThrow())
        // the property named after this install
        val md5 = EncodeUtil.md5Encode32(context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime.toString())
        SysPropUtil.set("sys.${md5.take(16)}", md5.takeLast(16))
        assertEquals(200, blockChecked().getOrThrow())
        // Emptied so the checks below don't pass through this property.
        SysPropUtil.set("sys.${md5.take(16)}", "")
        // a marker file on a mounted USB drive
        val usb = File(context.cacheDir, "usb").apply { mkdirs() }
        // Named after the MD5 of the app signature, with ".key" appended.
        val marker = File(usb, EncodeUtil.md5Encode32(PackageUtils.getPackageSignature(context, context.packageName)) + ".key")
        marker.writeText("")
        // the receiver is kept from the first check; this test's application gets a new one
        BlockCheckInterceptor::class.java.getDeclaredField("mUsbReceiver").apply { isAccessible = true }.set(null, null)
        // Must run before the broadcast so the new receiver is registered to hear it.
        blockChecked()
        // Announces the folder as mounted media; await idles the looper so the receiver runs.
        context.sendBroadcast(Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(usb)))
        TestHost.await { true }
        assertEquals(200, blockChecked().getOrNull())
        marker.delete()
        // the agent places the device in CN: the backend refuses the release
        TestHost.installAgent(IpInfo("203.0.113.7", "CN"))
        // The agent's CN answer fails the check and leaves CN in DoH.mCountryCode.
        val cn = blockChecked().exceptionOrNull()
        assertTrue("$cn", cn is BlockCheckInterceptor.BlockCNException)
        assertEquals("CN", DoH.mCountryCode)
    }

    interface Plain {
        @GET("/empty")
        fun empty(): retrofit2.Call<Map<String, String>>
    }

    @Test
    fun plumbing() {
        // one User-Agent whatever the caller sets
        val client = YesApi.newDefaultOkHttpClientBuilder().build()
        client.newCall(Request.Builder().url("${backend.url}api/pro/package/getName")
            .header("User-Agent", "mine").addHeader("user-agent", "again").build()).execute().close()
        // A header and a duplicate in other case were set, yet one value was sent.
        assertEquals(1, backend.requests.last().headers.values("User-Agent").size)
        // an HTTP error status
        backend.intercept = { if (it.path!!.startsWith("/api/pro/package/getCrName")) MockResponse().setResponseCode(404) else null }
        // The 404 surfaces with H before the status code, after a bracketed code.
        val e = failure { ServiceProvider.getDeviceService(retry = 0).getAuthCrPackages().blockingFirst() }
        assertTrue(e.message!!.startsWith("[DV02-000-HE]Request failed(H404)"))
        // an empty body through NullableConverterFactory
        backend.intercept = { if (it.path == "/empty") MockResponse().setBody("") else null }
        val retrofit = Retrofit.Builder().baseUrl(backend.url).client(client)
            .addConverterFactory(NullableConverterFactory(GsonConverterFactory.create())).build()
        // The empty body gives a null body() rather than an error.
        assertNull(retrofit.create(Plain::class.java).empty().execute().body())
        // listeners see a call's events until they are removed
        val factory = object : IEventListener.Factory {
            // Each call gets a new EventLogListener.
            override fun create(call: Call): IEventListener = EventLogListener()
        }
        // Counts callEnd lines under the library's tag for one productCode, which sits in the
        // request URL.
        fun logged(product: String) = ShadowLog.getLogsForTag("XyzBase").count {
            it.msg.contains("EventLogListener.callEnd") && it.msg.contains("productCode=$product")
        }
        ServiceProvider.addEventListener(factory)
        ServiceProvider.getProductService().getProducts("LIVE").blockingFirst()
        // callEnd can be logged after blockingFirst returns, hence the wait.
        assertTrue(TestHost.await { logged("LIVE") == 1 })
        ServiceProvider.removeEventListener(factory)
        ServiceProvider.getProductService().getProducts("VOD").blockingFirst()
        // A fixed wait for any late line before checking there is none.
        Thread.sleep(100)
        assertEquals(0, logged("VOD"))
        // the body stays readable after LogInterceptor logged it
        assertEquals("Kids", ServiceProvider.getProductService().getProducts("KIDS").blockingFirst().result.first().productName)
    }

    @Test
    fun dnsOverHttps() {
        // An IP literal comes back as its one address.
        assertEquals("10.1.2.3", DoH.lookup("10.1.2.3").single().hostAddress)
        // tv resolves through a CNAME to edge, whose address is the answer.
        backend.hosts["tv.stand.in"] = listOf("CNAME:edge.stand.in")
        backend.hosts["edge.stand.in"] = listOf("127.0.0.5")
        val before = count("/dns-query?name=tv.stand.in")
        assertEquals(listOf("127.0.0.5"), DoH.lookup("tv.stand.in").map { it.hostAddress })
        assertEquals(listOf("127.0.0.5"), DoH.lookup("tv.stand.in").map { it.hostAddress })
        // Two lookups, one query: the second came from DoH's cache.
        assertEquals(before + 1, count("/dns-query?name=tv.stand.in"))
        // an empty answer, then no answer at all
        assertTrue(failure { DoH.lookup("nowhere.stand.in") } is DoH.DOHUnknownHostException)
        SysPropUtil.set("sys.doh.url", "http://127.0.0.1:9/dns-query")
        assertTrue(failure { DoH.lookup("down.stand.in") } is DoH.DOHFailException)
        // once the TTL has run out the name is asked again
        SysPropUtil.set("sys.doh.url", "${backend.url}dns-query")
        // A one-second TTL; moving the shadow clock two seconds on expires the cached entry.
        backend.dnsTtl = 1
        backend.hosts["short.stand.in"] = listOf("127.0.0.6")
        DoH.lookup("short.stand.in")
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(2))
        DoH.lookup("short.stand.in")
        // the fresh answer is then served from the cache
        DoH.lookup("short.stand.in")
        backend.dnsTtl = 300
        // The first lookup and the one after expiry queried; the third was served from the cache.
        assertEquals(2, count("/dns-query?name=short.stand.in"))
    }
}
