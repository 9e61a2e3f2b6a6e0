/*
 * Resolves hostnames for OkHttp over DNS-over-HTTPS JSON endpoints instead of the system resolver.
 * lookup passes IP literals straight through; for other names it serializes work per hostname and
 * calls doLookup. doLookup serves unexpired DnsCache entries, or else tries endpoints one at a
 * time by lowest measured delay, with home-country endpoints winning ties. Each HttpDns.lookup
 * sends a GET through a proxy-free client, folds its round-trip time into that constant's delay,
 * and keeps only IP records. The first non-empty result is cached and returned, and a background
 * thread started on first use measures endpoints that have no delay yet.
 */
package com.xyz.base.app.yesapi.doh

import android.os.SystemClock
import com.google.gson.Gson
import com.xyz.base.app.yesapi.LogInterceptor
import com.xyz.base.app.yesapi.SSLSocketFactoryCompat
import com.xyz.base.app.yesapi.SelectNoProxy
import com.xyz.base.utils.L
import com.xyz.base.utils.SysPropUtil
import com.xyz.base.utils.isIp
import com.xyz.base.utils.kt.isNotNull
import okhttp3.Dns
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.net.InetAddress
import java.net.Proxy
import java.net.UnknownHostException
import java.security.KeyStore
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

object DoH: Dns {

    /**
     * The same platform-default trust manager feeds both the socket factory and OkHttp's
     * certificate checks.
     */
    private val mTrustManager: X509TrustManager = defaultTrustManager()

    /**
     * No proxy is used in either direction, and the 5 s timeouts bound each phase a slow endpoint
     * can stall before the next one is tried.
     */
    private val mOkHttpClient = OkHttpClient.Builder()
        .sslSocketFactory(SSLSocketFactoryCompat(mTrustManager), mTrustManager)
        .proxy(Proxy.NO_PROXY)
        .proxySelector(SelectNoProxy)
        .followRedirects(true)
        .followSslRedirects(true)
        .retryOnConnectionFailure(true)
        .connectTimeout(5L, TimeUnit.SECONDS)
        .readTimeout(5L, TimeUnit.SECONDS)
        .writeTimeout(5L, TimeUnit.SECONDS)
        .addInterceptor(object : Interceptor {
            private val mLogInterceptor = LogInterceptor()
            override fun intercept(chain: Interceptor.Chain): Response {
                // The property is read on every request, so DoH logging can be switched at runtime
                // without rebuilding the client.
                val isLogOn = SysPropUtil.get("sys.log.doh", "false").toBoolean()
                return if (isLogOn)
                    mLogInterceptor.intercept(chain)
                else
                    chain.proceed(chain.request())
            }
        })
        .build()

    /**
     * Endpoints whose countryCode equals this value win ties in doLookup and sortedHttpDns; the
     * setter logs only real changes.
     */
    internal var mCountryCode = Locale.getDefault().country
        set(value) {
            if (field != value) {
                L.d("[DoH] set country code >>> $value")
                field = value
            }
        }

    /**
     * There is one lock per hostname, so concurrent lookups of the same name wait and then find
     * the cache filled by the first, while different names run in parallel.
     */
    private val mLock = ConcurrentHashMap<String, ReentrantLock>()

    private fun defaultTrustManager(): X509TrustManager {
        // Initialising with a null KeyStore selects the platform's default CA store; first()
        // throws if no X509 manager exists.
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        factory.init(null as KeyStore?)
        return factory.trustManagers.filterIsInstance<X509TrustManager>().first()
    }

    fun setCountryCode(countryCode: String) {
        mCountryCode = countryCode
    }

    /**
     * Runs once when the object is first used, giving every endpoint without a delay a measured
     * one so that later picks go by speed.
     */
    init {
        Thread {
            L.d("[DoH] start lookup \"www.google.com\" for first run")
            HttpDns.values().forEach {
                if (it.delay == null)
                    it.lookup("www.google.com")
            }
            L.d("[DoH] after lookup \"www.google.com\" >>> $sortedHttpDns")
        }.start()
    }

    @Throws(UnknownHostException::class)
    override fun lookup(hostname: String): List<InetAddress> {
        // For an IP literal, getAllByName only parses the address and sends no query.
        if (isIp(hostname)) {
            // support ip access, do not lookup
            return InetAddress.getAllByName(hostname).toList()
        }

        // The lock is held across cache read, network attempts and cache write, so a second thread
        // for the same host sees the stored result.
        val lock = mLock.getOrPut(hostname) { ReentrantLock() }
        lock.lock()
        L.d("[DoH: $hostname] DOH START ====================================================>")

        val list = doLookup(hostname)
        L.d("[DoH: $hostname] DOH END <======================================================")
        lock.unlock()

        // A null result means no endpoint answered at all, while an empty one means some endpoint
        // replied without any IP; both exception types extend UnknownHostException.
        if (list == null) {
            val e = DOHFailException(hostname)
            L.w("[DoH: $hostname] doh lookup fail, throw $e")
            throw e
        } else if (list.isEmpty()) {
            val e = DOHUnknownHostException(hostname)
            L.w("[DoH: $hostname] unknown host, throw $e")
            throw e
        }

        return list
    }

    private fun doLookup(hostname: String): List<InetAddress>? {
        // query dns cache first
        DnsCache.get(hostname).let { cache ->
            L.d("[DoH: $hostname] cache >>> ${cache?.joinToString()}")
            // Only answers with remaining TTL above zero arrive here, and converting their IP
            // strings needs no network.
            if (cache != null && cache.isNotEmpty()) {
                val allList = mutableListOf<InetAddress>()
                cache.forEach {
                    allList.addAll(it.toInetAddress())
                }
                return allList
            }
        }

        L.d("[DoH: $hostname] mCountryCode >>> $mCountryCode")
        val allDns = HttpDns.values()
        // sortedBy is stable, so home-country endpoints come first and keep their enum order
        // within each group.
        val dns = allDns.sortedByCountry().toMutableList()
        L.d("[DoH: $hostname] httpDns list >>> ${allDns.joinToString()}")
        L.d("[DoH: $hostname] sorted by count >>> ${dns.joinToString()}")

        var hasLookup = false

        while (dns.isNotEmpty()) {
            // get http dns with min delay
            val httpDns = dns.minByOrNull { it.delay ?: Long.MAX_VALUE } ?: break
            // remove so it is not tried again
            val removed = dns.remove(httpDns)
            L.d("[DoH: $hostname] used $httpDns, remove $removed")

            httpDns.lookup(hostname).let { result ->
                L.d("[DoH: $hostname] look up >>> $httpDns -> ${result?.joinToString { "${it.ip}[${it.ttl}]" }}")
                // Any HTTP response counts, even a failed status or an empty answer, which turns
                // the final result from null into empty.
                if (result.isNotNull())
                    hasLookup = true
                // The first endpoint with at least one IP wins, and the remaining endpoints are
                // not queried.
                if (result != null && result.isNotEmpty()) {
                    // cache result
                    DnsCache.put(hostname, *result.toTypedArray())
                    L.d("[DoH: $hostname] update dns cache >>> $result")
                    val allList = mutableListOf<InetAddress>()
                    result.forEach {
                        allList.addAll(it.toInetAddress())
                    }
                    return allList
                }
            }
        }

        L.d("[DoH: $hostname] hasLookup >>> $hasLookup")
        return if (hasLookup) emptyList() else null
    }

    /**
     * Sorted by delay ascending with unmeasured endpoints last; the stable sort keeps home-country
     * endpoints first among equal delays.
     */
    val sortedHttpDns: List<HttpDns>
        get() = sortedByDelayAndCountry(HttpDns.values()).toList()

    private fun sortedByDelayAndCountry(array: Array<HttpDns>): List<HttpDns> {
        return array.sortedByCountry()
            .sortedBy { it.delay ?: Long.MAX_VALUE }
    }

    private fun Array<HttpDns>.sortedByCountry(): List<HttpDns> {
        return sortedBy {
            if (it.countryCode == mCountryCode) 0 else 1
        }
    }

    /**
     * Each constant carries one endpoint URL and its country, and its mutable delay is shared by
     * every caller of the singleton.
     */
    enum class HttpDns(val countryCode: String, val dnsService: String) {
        CN_ALIBABA_223_6_6_6 ("CN", "https://223.6.6.6/resolve"),
        CN_ALIBABA_223_5_5_5 ("CN", "https://223.5.5.5/resolve"),
        CN_TENCENT_1_12_12_12("CN", "https://1.12.12.12/dns-query"),
        CN_TENCENT_120_53_53_53("CN", "https://120.53.53.53/dns-query"),
        ANY_QUAD9_9_9_9_9    ("US", "https://9.9.9.9:5053/dns-query"),
        DE_BLAHDNS           ("DE", "https://doh-de.blahdns.com/dns-query"),
        CH_BLAHDNS           ("CH", "https://doh-ch.blahdns.com/dns-query"),
        SG_BLAHDNS           ("SG", "https://doh-sg.blahdns.com/dns-query"),
        FI_BLAHDNS           ("FI", "https://doh-fi.blahdns.com/dns-query"),
        JP_BLAHDNS           ("JP", "https://doh-jp.blahdns.com/dns-query"),
        ANY_DNSSB            ("US", "https://doh.dns.sb/dns-query"),
        TW_QUAD101_101_101_101_101("TW", "https://101.101.101.101/dns-query"),
        EN_OSZX              ("EN", "https://dns.oszx.co/dns-query"),
        ANY_CLOUDFLARE_1_0_0_1("US", "https://1.0.0.1/dns-query"),
        ANY_CLOUDFLARE_1_1_1_1("US", "https://1.1.1.1/dns-query"),
        US_GOOGLE_8_8_8_8    ("US", "https://8.8.8.8/resolve"),
        US_GOOGLE_8_8_4_4    ("US", "https://8.8.4.4/resolve");

        /**
         * Null resets the delay; otherwise the new sample is averaged with the old value, so
         * samples of 200 then 100 give 150, and a further 50 gives 100.
         */
        var delay: Long? = null
            set(value) {
                if (value == null) {
                    field = value
                    return
                }
                field.let {
                    if (it == null)
                        field = value
                    else
                        field = (it + value) / 2
                }
            }

        override fun toString(): String {
            return "$name[$countryCode, $dnsService, $delay]"
        }

        fun lookup(hostname: String): List<Answer>? {
            val startTimeMillis = SystemClock.elapsedRealtime()

            // The system property sys.doh.url sends every endpoint's lookups to that URL instead.
            val service = SysPropUtil.get("sys.doh.url", "").ifBlank { dnsService }
            val request = Request.Builder()
                .url("$service?name=$hostname")
                .header("accept", "application/dns-json")
                .build()

            val call = mOkHttpClient.newCall(request)
            val result = runCatching {
                call.execute()
            }
            // A thrown call, such as a timeout or refused connection, returns null and leaves
            // delay unchanged.
            val response = result.getOrNull() ?: return null

            // The delay covers the time until the response headers arrive, and it is recorded even
            // for non-2xx replies.
            this.delay = SystemClock.elapsedRealtime() - startTimeMillis
            if (!response.isSuccessful) return emptyList<Answer>().also { response.close() }
            val body = response.body ?: return emptyList()

            val bean = runCatching {
                Gson().fromJson(body.string(), DnsJsonBean::class.java)
            }
                .onFailure { it.printStackTrace() }
                .getOrNull() ?: return emptyList()
            // A non-zero Status is treated as an empty reply rather than a failure, so it still
            // sets hasLookup.
            if (bean.Status != 0) return emptyList()

            val answer = bean.Answer ?: return emptyList()
            // Only records whose data is an IP literal are kept, each with its own TTL, so CNAME
            // and other records drop out.
            return answer.mapNotNull {
                val data = it.data
                if (data != null && isIp(data))
                    Answer(data, it.TTL)   // remove CNAME
                else
                    null
            }
        }
    }

    /**
     * Thrown when no endpoint returned any HTTP response.
     */
    class DOHFailException(hostname: String) : UnknownHostException(hostname)

    /**
     * Thrown when endpoints replied but none gave an IP.
     */
    class DOHUnknownHostException(hostname: String) : UnknownHostException(hostname)
}
