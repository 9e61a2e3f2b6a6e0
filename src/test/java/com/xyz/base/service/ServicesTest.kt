/*
 * Exercises the service layer under Robolectric against the shared TestHost backend. Each test
 * gets a service from ServiceProvider, calls it blocking, and checks both the decoded answer and
 * the request the backend recorded. start() runs before every test, and last() and before/after
 * counts read the backend's request log, so assertions depend on the order of requests. refusal()
 * unwraps the exception chain of a refused call down to the server's return code. Tests that
 * change shared state (stored IP info, server time, backend.intercept) restore it afterwards, in a
 * finally block where a failed assertion could otherwise leak into later tests.
 */
package com.xyz.base.service

import android.content.Context
import android.content.pm.PackageInfo
import android.os.SystemClock
import com.xyz.base.TestHost
import com.xyz.base.service.auth.api.AuthServiceImpl
import com.xyz.base.service.auth.api.AuthServiceInner
import com.xyz.base.service.auth.api.ServerTimeHolder
import com.xyz.base.service.auth.bean.LoginResultBean
import com.xyz.base.service.live.api.VLiveService
import com.xyz.base.service.locate.api.getIpApiBean
import com.xyz.base.service.locate.api.getIpInfo
import com.xyz.base.service.locate.api.setIpApiBean
import com.xyz.base.service.locate.bean.IpApiBean
import com.xyz.base.service.reporter.api.otaPut
import com.xyz.base.service.rxcache.RxCacheHolder
import com.xyz.base.service.svc.BadRequestException
import com.xyz.base.service.svc.BadResponseException
import com.xyz.base.service.svc.RESULT
import com.xyz.base.service.user.api.SendDataBody
import com.xyz.base.service.vod.DispatchResultCacheRx
import com.xyz.base.utils.EncodeUtil
import com.xyz.base.utils.SysPropUtil
import com.xyz.base.utils.kt.rootCause
import io.reactivex.Flowable
import java.lang.reflect.Proxy
import okio.Buffer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    private val backend = TestHost.backend
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun start() = TestHost.start()

    /**
     * Runs a call that must fail and returns the retCode of the BadResponseException at the root
     * of the thrown BadRequestException. If the call succeeds or fails some other way, a cast
     * throws and the test fails.
     */
    private fun refusal(call: () -> Any?): String {
        val e = runCatching { call() }.exceptionOrNull() as BadRequestException
        return (e.rootCause as BadResponseException).retCode
    }

    /**
     * Returns the most recent recorded request whose path starts with the prefix, and throws
     * NoSuchElementException if none matches.
     */
    private fun last(path: String) = backend.requests.last { it.path!!.startsWith(path) }

    @Test
    fun authCalls() {
        val auth = ServiceProvider.getAuthService()
        // the licence side refuses
        val licence = listOf({ auth.login("LIVE").blockingFirst() }, { auth.login2("LIVE").blockingFirst() },
            { auth.stbLogin("LIVE").blockingFirst() }, { auth.stbTestLogin("LIVE").blockingFirst() },
            { auth.register("c").blockingFirst() }, { auth.stbRegister("c").blockingFirst() },
            { auth.stbRebind("p").blockingFirst() }, { auth.stbTrial().blockingFirst() })
        // All eight licence-side logins and registrations must be refused with the same code,
        // checked in list order.
        assertEquals(List(8) { "4010" }, licence.map { refusal(it) })
        val online = auth.online().blockingFirst()
        assertEquals(true, (online.result as Map<*, *>)["online"])
        assertEquals("Help for Live TV", auth.helpConfig("q", "LIVE").blockingFirst().result.first().title)
        // The answer depends on the country argument: DE is released, while CN is refused with a
        // different code.
        assertEquals(true, (auth.releaseCN("192.0.2.1", "DE", true).blockingFirst().result as Map<*, *>)["released"])
        assertEquals("4030", refusal { auth.releaseCN("192.0.2.1", "CN", true).blockingFirst() })
    }

    @Test
    fun stbLoginAssemblesProductModels() {
        // behind the licence check: an inner whose stbLogin answer carries validDays
        val answer = RESULT<LoginResultBean>().apply {
            longTime = 1_700_000_000_000
            result = LoginResultBean().apply {
                validDays = listOf("VOD", "KIDS").map { code ->
                    LoginResultBean.ValidDaysBean().apply { productCode = code; validDays = 30 }
                }
            }
        }
        // A dynamic proxy stands in for the inner service. Only stbLogin answers and every other
        // method throws, so the test also proves that AuthServiceImpl.stbLogin calls nothing else
        // on it.
        val inner = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AuthServiceInner::class.java)) { _, m, _ ->
            if (m.name == "stbLogin") Flowable.just(answer) else throw UnsupportedOperationException(m.name)
        } as AuthServiceInner
        val models = AuthServiceImpl(inner).stbLogin("LIVE").blockingFirst().result.productModels
        // Each validDays entry becomes one product model carrying its code, a display name and the
        // 30 days.
        assertEquals(setOf("VOD:Movies", "KIDS:Kids"), models.map { "${it.productCode}:${it.modelName}" }.toSet())
        assertEquals(30, models.first().validDays)
        // stbLogin also passes the answer's longTime to ServerTimeHolder.
        assertTrue(ServerTimeHolder.getServerTimeMillis()!! >= 1_700_000_000_000)
        // an unknown product drops the models and keeps the login answer
        answer.result.validDays = listOf(LoginResultBean.ValidDaysBean().apply { productCode = "NONE" })
        // The same result object is reused, so the models built by the first call are cleared.
        // That way the null below can only come from the unknown product code.
        answer.result.productModels = null
        assertEquals(null, AuthServiceImpl(inner).stbLogin("LIVE").blockingFirst().result.productModels)
    }

    @Test
    fun serverTimeAndVodUrlExpiry() {
        // 1_000_000_000_000 ms is 1_000_000_000 s, the scale of the st and exp values in the
        // tokens below.
        ServerTimeHolder.updateServerTime(1_000_000_000_000L)
        // exp 999999000 s lies before the server's 1000000000 s, so the URL counts as expired.
        assertTrue(ServerTimeHolder.isVodUrlExpired("http://v.example/a?token=st=999990000~exp=999999000"))
        // exp 1000009000 s is later than server time, and so is st plus 43200 (1000033200), so the
        // URL is still valid.
        assertTrue(!ServerTimeHolder.isVodUrlExpired("http://v.example/a?token=st=999990000~exp=1000009000"))
        // the 12 hour cap: st plus 43200 s
        assertTrue(ServerTimeHolder.isVodUrlExpired("http://v.example/a?token=st=999950000~exp=1000100000"))
        // A token without st and exp counts as expired, while a URL with no token at all counts as
        // valid.
        assertTrue(ServerTimeHolder.isVodUrlExpired("http://v.example/a?token=none"))
        assertTrue(!ServerTimeHolder.isVodUrlExpired("http://v.example/a"))
    }

    @Test
    fun liveAndEpg() {
        val live = ServiceProvider.getLiveService()
        // Request count before the call, so that only this call's requests are inspected below.
        val before = backend.requests.size
        // Two product codes produce two category requests, each answered with an id carrying its
        // own code.
        val categories = live.getChannelCategory("tok", 5, "LIVE", "VOD").toList().blockingGet()
        assertEquals(setOf("LIVE-news", "VOD-news"), categories.map { it.result.first().id }.toSet())
        val proIds = backend.requests.drop(before).filter { it.path!!.startsWith("/api/aaa/live/livetype") }
            .map { it.requestUrl!!.queryParameter("proId") }
        // Both requests carry the same proId: the md5 of the codes joined with ", ", not of each
        // code alone.
        assertEquals(List(2) { EncodeUtil.md5Encode32("LIVE, VOD") }, proIds)
        val page = live.getChannelList("tok", 5, "sport", "LIVE", 2, 3, "").blockingFirst().result
        assertEquals(listOf(8, 2, "005"), listOf(page.recCount, page.pageNo, page.pageContent.first().tvNo))
        val url = "http://media.example/live/1.m3u8"
        assertTrue(live.getUrl(url, "").blockingFirst().result.startsWith("$url?token="))
        for (bean in listOf(live.getDispatch(url, "").blockingFirst(), live.getDispatch2(url, "").blockingFirst(),
                live.allocation(url, "", "", "tok").blockingFirst())) {
            assertEquals("media.example", bean.result.domain.first().domain)
        }
        // The stored ISP text is sent upper-cased, with its spaces and punctuation collapsed into
        // single underscores and the trailing one dropped (checked at 128).
        SysPropUtil.setIpApiBean(IpApiBean().apply { isp = "China Telecom, Inc."; query = "192.0.2.3" })
        live.dispatchV2(url, "", "tok", "LIVE").blockingFirst()
        // Cleared right after the call, so later lookups do not see this ISP.
        SysPropUtil.setIpApiBean(null)
        val sent = last("/api/p/url/v2/dispatch")
        assertEquals("CHINA_TELECOM_INC", sent.requestUrl!!.queryParameter("isp"))
        val epg = ServiceProvider.getEpgService()
        // Channel 003 yields three programmes whose titles come in order.
        assertEquals(List(3) { "Channel 3 programme ${it + 1}" }, epg.getEpg("tok", 5, "LIVE", "003").blockingFirst().result.map { it.title })
        assertEquals("KIDS-NONE", epg.screen("KIDS").blockingFirst().result.first().id)
    }

    @Test
    fun mobileCalls() {
        val m = ServiceProvider.getMobileService()
        // The plist answer echoes the mac and serial as a single stb entry.
        assertEquals(listOf("AA:BB/sn1"), m.getMobilePlist("AA:BB", "sn1").blockingFirst().result.stbs)
        assertNotNull(m.getMobileLiveData("AA:BB", "", "u1").blockingFirst().result.token)
        assertTrue(m.getMobileVodUrl("http://v.example/m.mp4", "").blockingFirst().result.startsWith("http://v.example/m.mp4?token="))
        assertEquals(3, m.getMobileLiveData2("acc", "pwd", "u1").blockingFirst().result.proCodes.size)
        assertEquals("KIDS-news", m.getMobileChannelCategory("AA:BB", "KIDS").blockingFirst().result.first().id)
        assertEquals(3, m.myPackage("acc", "pwd", "u1").blockingFirst().result.size)
        val account = listOf({ m.unbind("u") }, { m.mregister("a", "p", "t", "u") }, { m.mregister2("a", "p", "u") },
            { m.mlogin("m", "s", "a", "p", "t", "u") }, { m.mlogin2("a", "p", "u") }, { m.mAuth("a", "p", "u", "c") },
            { m.mRetrievePwd("a", "u") }, { m.mProbationauth("a", "p", "u", 1) },
            { m.mbind("m", "s", "a", "p", "t", "u", "x", "n") },
            { m.mrebind("m", "s", "a", "p", "t", "u", "x", "b", "c", "n") }, { m.munbind("u") })
        // Each account call is wrapped in a lambda so that refusal can catch its error. All eleven
        // must be refused with the same code.
        assertEquals(List(11) { "4010" }, account.map { call -> refusal { call().blockingFirst() } })
    }

    @Test
    fun downloadDispatch() {
        val bean = ServiceProvider.getDownloadService().dispatch("http://files.example/a.apk", "AABB", "NONE", "box", "isp")
            .blockingFirst().result
        assertEquals(listOf("files.example", "http://files.example/a.apk"), listOf(bean.domain.first().domain, bean.fileUrl))
        // The mac travels inside the path of the file dispatch request.
        assertTrue(last("/api/p/file/v1/dispatch").path!!.contains("mac=AABB"))
    }

    @Test
    fun locate() {
        val locate = ServiceProvider.getLocateService()
        // Clears the stored IP info so that the first lookup goes to the network.
        SysPropUtil.setIpApiBean(null)
        // ip-api answers through its retry host
        assertEquals("TL", locate.ipInfoWithoutCache.blockingFirst().countryCode)
        // the property copy comes first
        val stored = IpApiBean().apply { countryCode = "FR"; city = "x".repeat(300); query = "192.0.2.9" }
        SysPropUtil.setIpApiBean(stored)
        // The stored copy survives a round trip intact, including a 300-character city.
        assertEquals(listOf("FR", "x".repeat(300)), SysPropUtil.getIpApiBean()!!.let { listOf(it.countryCode, it.city) })
        assertEquals("FR", locate.ipInfo.blockingFirst().countryCode)
        SysPropUtil.setIpApiBean(null)
        // nothing answers: an empty bean
        backend.intercept = { okhttp3.mockwebserver.MockResponse().setResponseCode(500) }
        try {
            assertEquals("", locate.ipInfoWithoutCache.blockingFirst().countryCode)
            // the timed form does not keep that empty bean
            listOf("ipApiJson", "ipJson").forEach { RxCacheHolder.INSTANCE.remove("$it(null), vpn: false, proxy: false") }
            // Clears both the cached entries and the private mTimeElapsedValue field, so
            // getIpInfo(60_000) must fetch again instead of reusing an earlier value.
            Class.forName("com.xyz.base.service.locate.api.LocateServicektKt").getDeclaredField("mTimeElapsedValue")
                .apply { isAccessible = true }.set(null, null)
            // With every host failing, the timed lookup still returns a bean, with an empty
            // countryCode.
            assertEquals("", locate.getIpInfo(60_000)!!.countryCode)
        } finally {
            // Removed in finally, so a failed assertion cannot leave the 500 interceptor in place
            // for later tests.
            backend.intercept = null
        }
        // the timed form keeps its value for ten minutes
        val first = locate.getIpInfo(5000)
        assertEquals("TL", first!!.countryCode)
        // The second call returns the identical object, so it came from the kept value rather than
        // a new fetch.
        assertTrue(first === locate.getIpInfo(5000))
    }

    @Test
    fun deviceAndReporter() {
        val device = ServiceProvider.getDeviceService()
        // deviceLogin returns a raw body, which is read as a string.
        val login = device.deviceLogin().blockingFirst().string()
        assertTrue(login.contains("\"userType\":\"0\""))
        // Only the first 22 characters are compared: the echoed code followed by a CR- prefix.
        assertEquals("com.example.player:CR-", device.getAuthCrPackages(code = "com.example.player").blockingFirst().result.take(22))
        assertEquals("com.example.player,com.example.guide", device.getAuthPackages().blockingFirst().result)
        assertEquals("com.example.crawler", device.getRealAuthPackage().blockingFirst().result)
        val reporter = ServiceProvider.getReporterService()
        assertNotNull(reporter.uploadData("data").blockingFirst().result.id)
        reporter.heardbeat("beat", "1").blockingFirst()
        // The heartbeat goes to the collection endpoint, with its type as the last query
        // parameter.
        assertTrue(last("/api/data/coll/put").path!!.endsWith("type=1"))
        reporter.otaPut(1, "1.0", "1.1", 0).blockingFirst()
        // The OTA body is a quoted base64 string. The quotes are trimmed and the rest is decoded
        // to JSON holding the country from the IP lookup, the stb ip and the target version.
        val json = JSONObject(EncodeUtil.base64Decode(last("/api/data/ota/put").body.readUtf8().trim('"')))
        assertEquals(listOf("TL", "127.0.0.1", "1.1"), listOf(json["countrycode"], json["stbip"], json["targetVersion"]))
    }

    @Test
    fun dispatchCache() {
        val url = "http://media.example/vod/9.mp4"
        // Dispatch requests counted up front, so each later count shows whether a call reached the
        // backend.
        val before = backend.requests.count { it.path!!.startsWith("/api/p/url/v2/dispatch") }
        val bean = DispatchResultCacheRx.rxDispatchBean(url, "tok").blockingFirst()
        assertEquals("127.0.0.1", bean.hosts.first().hosts)
        DispatchResultCacheRx.rxDispatchBean(url, "tok").blockingFirst()
        // The second rxDispatchBean is served from cache, so only one request was added.
        assertEquals(before + 1, backend.requests.count { it.path!!.startsWith("/api/p/url/v2/dispatch") })
        val urls = DispatchResultCacheRx.rxDispatchResult(url, "tok").blockingFirst()
        // The URLs list the dispatched host on port 80 first, then the original URL. Query strings
        // are ignored in the comparison.
        assertEquals(listOf("http://127.0.0.1:80/vod/9.mp4", "http://media.example/vod/9.mp4"), urls.map { it.substringBefore('?') })
        // an expired token asks again
        ServerTimeHolder.updateServerTime(System.currentTimeMillis() + 7_200_000)
        // With server time two hours ahead, the cached token reads as expired, so rxDispatchBean2
        // asks the backend again.
        DispatchResultCacheRx.rxDispatchBean2(url, "tok").blockingFirst()
        assertEquals(before + 2, backend.requests.count { it.path!!.startsWith("/api/p/url/v2/dispatch") })
        // Server time is put back to now for later tests.
        ServerTimeHolder.updateServerTime(System.currentTimeMillis())
    }

    @Test
    fun sendDataBody() {
        // Of the installed packages, the body reports com.xyz.player and the app itself, but not
        // org.other.app.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = "com.xyz.player"; versionName = "2.0" })
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = "org.other.app" })
        val body = SendDataBody(context, IpApiBean().apply { countryCode = "TL" }, "v1")
        // The body is written into an okio Buffer, and its base64 text is decoded into JSON.
        val json = JSONObject(EncodeUtil.base64Decode(Buffer().also { body.writeTo(it) }.readUtf8()))
        assertEquals("v1", json["compatibility"])
        // locale is itself a JSON string, so it is parsed a second time.
        assertEquals("TL", JSONObject(json.getString("locale"))["countryCode"])
        val packages = json.getJSONArray("packageVersion").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("package") } }
        assertEquals(setOf("com.xyz.player", context.packageName), packages.toSet())
    }

    @Test
    fun servicesWithoutCalls() {
        for (service in listOf(ServiceProvider.getAdService(), ServiceProvider.getAppService(), ServiceProvider.getHelpService(),
                ServiceProvider.getKTVService(), ServiceProvider.getMarqueeService(), ServiceProvider.getOTAService(),
                ServiceProvider.getSpeechService(), ServiceProvider.getUITemplateService(), ServiceProvider.getUserService(),
                ServiceProvider.getVLiveService(), ServiceProvider.getVodService(), ServiceProvider.getVod2Service(),
                ServiceProvider.getMobileVodService())) {
            // Each service is a dynamic proxy implementing exactly one interface, and UrlManager
            // maps that interface to the backend's URL.
            assertTrue(Proxy.isProxyClass(service.javaClass))
            val clazz = service.javaClass.interfaces.single()
            assertEquals(backend.url, UrlManager.current(clazz))
        }
        assertTrue(ServiceProvider.getVLiveService() is VLiveService)
    }
}
