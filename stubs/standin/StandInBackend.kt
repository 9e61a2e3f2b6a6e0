// Stand-in for the backend the library is a client of, which can't be had here. It listens on
// 127.0.0.1 (MockWebServer), answers every path the library's Retrofit interfaces declare, computes
// each answer from the request and its own small tables, wraps it in the RESULT envelope and
// encrypts it as the endpoint's RequestConfig.decryptType says, with the scheme of the SvcSec
// stand-in. The licence side (login, register, trial, the mobile account calls) always refuses.
// It also answers DNS-over-HTTPS JSON queries (/resolve, /dns-query) from its host table.
package standin

import com.google.gson.Gson
import com.svc.crypt.SvcSec
import com.xyz.base.service.device.api.DeviceService
import com.xyz.base.service.download.api.DownloadServiceInner
import com.xyz.base.service.live.api.EpgServiceInner
import com.xyz.base.service.live.api.LiveServiceInner
import com.xyz.base.service.locate.api.LocateServiceInner
import com.xyz.base.service.auth.api.AuthServiceInner
import com.xyz.base.service.mobile.api.MobileServiceInner
import com.xyz.base.service.product.api.ProductService
import com.xyz.base.service.reporter.api.ReporterService
import com.xyz.base.service.svc.DecryptType
import com.xyz.base.service.svc.RequestConfig
import java.net.InetAddress
import java.net.URI
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import retrofit2.http.GET
import retrofit2.http.POST

class StandInBackend(private val port: Int = DEFAULT_PORT) {

    /** A request as the backend understood it: the device it came from and its fields. */
    class Call(
        val path: String, val query: Map<String, String>, val fields: Map<String, String>,
        val mac: String, val sn: String, val tag: String,
    ) {
        operator fun get(name: String): String = fields[name] ?: query[name] ?: ""

        /** The app checksum the client's SvcSec carries: the first part of its tag. */
        val appChecksum: String get() = tag.substringBefore('|')
    }

    /** One refusal: a code that white_ret_codes does not hold, and its message. */
    class Refusal(val code: String, reason: String) : Exception(reason)

    private val server = MockWebServer()
    private val gson = Gson()

    /** Answers (ip or "CNAME:name") by host name, and the TTL given with them. */
    val hosts = ConcurrentHashMap<String, List<String>>()
    var dnsTtl = 300

    /** Per host, the hosts ChangedHostForRetryInterceptor tries next; served Base64 as retry_hosts. */
    val retryHosts = ConcurrentHashMap<String, List<String>>()

    /** Where the caller is, as the locate endpoints tell it. */
    var callerIp = "127.0.0.1"
    var callerCountry = "Testland"
    var callerCountryCode = "TL"
    var callerCity = "Test City"
    var callerIsp = "Loop Back Net, Inc."

    /** Product code to name. */
    val products = ConcurrentHashMap(mapOf("LIVE" to "Live TV", "VOD" to "Movies", "KIDS" to "Kids"))

    /** Channels: tvNo, name, type code. */
    val channels = CopyOnWriteArrayList(
        (1..12).map { listOf("%03d".format(it), "Channel $it", if (it % 3 == 0) "news" else "sport") })

    /** Packages that are licensed to run (tag 1: the crawler-service ones). */
    val authorizedPackages = CopyOnWriteArrayList(listOf("com.example.player", "com.example.guide"))
    val crawlerPackages = CopyOnWriteArrayList(listOf("com.example.crawler"))

    /** Countries whose requests over a VPN are not released. */
    val blockedCountries = CopyOnWriteArrayList(listOf("CN"))

    /** Every request seen, newest last. */
    val requests = CopyOnWriteArrayList<RecordedRequest>()

    /** A test's own fault: when it answers, that answer is sent instead. */
    @Volatile
    var intercept: ((RecordedRequest) -> MockResponse?)? = null

    private val configs: Map<String, RequestConfig?> by lazy {
        listOf(AuthServiceInner::class.java, LiveServiceInner::class.java, EpgServiceInner::class.java,
            MobileServiceInner::class.java, DownloadServiceInner::class.java, LocateServiceInner::class.java,
            DeviceService::class.java, ProductService::class.java, ReporterService::class.java)
            .flatMap { it.methods.toList() }
            .mapNotNull { m ->
                val path = m.getAnnotation(POST::class.java)?.value ?: m.getAnnotation(GET::class.java)?.value
                path?.let { URI(it).path to m.getAnnotation(RequestConfig::class.java) }
            }.toMap()
    }

    val url: String get() = "http://127.0.0.1:$port/"

    init {
        // ip-api.com is looked up through DoH here, and reached on this machine through its retry host
        hosts["ip-api.com"] = listOf("127.0.0.1")
        retryHosts["ip-api.com"] = listOf("127.0.0.1:$port")
    }

    fun start(): StandInBackend {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests.add(request)
                intercept?.invoke(request)?.let { return it }
                return runCatching { answer(request) }.getOrElse {
                    MockResponse().setResponseCode(400).setBody(it.toString())
                }
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return this
    }

    fun shutdown() = server.shutdown()

    private fun answer(request: RecordedRequest): MockResponse {
        val uri = URI(request.path ?: "/")
        val path = uri.path
        val query = parse(uri.rawQuery.orEmpty())
        if (path == "/resolve" || path == "/dns-query") return dns(query["name"].orEmpty())
        val call = read(path, query, request)
        val config = configs[path]
        // the locate answers are bare beans, everything else comes in the RESULT envelope
        val json = runCatching { route(call).let { if (path in BARE) gson.toJson(it) else envelope(call, it) } }.getOrElse {
            val refusal = it as? Refusal ?: throw it
            gson.toJson(linkedMapOf("code" to refusal.code, "message" to refusal.message.orEmpty(),
                "tag" to call.appChecksum, "longTime" to System.currentTimeMillis()))
        }
        val body = when (config?.decryptType ?: DecryptType.NONE) {
            DecryptType.NONE -> json
            DecryptType.COMMON -> SvcSec.encrypt(SvcSec.commonKey(), json)
            DecryptType.DEVICE_RELATED -> SvcSec.encrypt(SvcSec.deviceKey(call.mac, call.sn), json)
        }
        return MockResponse().setBody(body)
            .setHeader("Content-Type", if (config?.decryptType == DecryptType.NONE || config == null)
                "application/json" else "text/plain")
    }

    /** Encrypted bodies carry "mac\nsn\ntag\npayload"; other bodies are forms or JSON. */
    private fun read(path: String, query: Map<String, String>, request: RecordedRequest): Call {
        val text = request.body.clone().readUtf8()
        val opened = runCatching { SvcSec.decrypt(SvcSec.commonKey(), text) }.getOrNull()
        if (opened != null) {
            val parts = opened.split("\n", limit = 4)
            return Call(path, query, parse(parts[3], decode = false), parts[0], parts[1], parts[2])
        }
        val fields = if (text.startsWith("\"") || text.startsWith("{")) mapOf("data" to text) else parse(text)
        return Call(path, query, fields, fields["mac"] ?: query["mac"].orEmpty(), fields["sn"] ?: query["sn"].orEmpty(), "")
    }

    private fun envelope(call: Call, result: Any?): String = gson.toJson(linkedMapOf(
        "code" to SUCCESS, "message" to "ok", "tag" to call.appChecksum,
        "longTime" to System.currentTimeMillis(), "result" to result))

    private fun route(call: Call): Any? = when (call.path) {
        in LICENCE_PATHS -> throw Refusal("4010", "licence required")
        "/api/aaa/auth/svi/online" -> mapOf("mac" to call.mac, "sn" to call.sn, "online" to true)
        "/api/aaa/help/getconfig.json" -> listOf(mapOf("code" to call["code"],
            "title" to "Help for ${products[call["product"]] ?: call["product"]}",
            "content" to "Connect ${call["mac"]} to the network, then retry.",
            "url" to "${url}help/${call["product"]}/${call["code"]}"))
        "/api/aaa/c/n" -> if (call["vpn"] == "true" && call["country"].uppercase() in blockedCountries)
            throw Refusal("4030", "region blocked") else mapOf("ip" to call["ip"], "released" to true)
        "/api/aaa/live/livetype", "/api/mobile/livetype" -> categories(call["product"])
        "/api/aaa/live/channellist" -> channelPage(call)
        "/api/p/url/play", "/api/mobile/vodurl" -> signed(decodeUrl(call["url"]))
        "/api/p/url/dispatch", "/api/p/url/ndispatch", "/api/p/url/allocation", "/api/p/url/v2/dispatch" ->
            dispatch(decodeUrl(call["url"]))
        "/api/aaa/live/epg" -> (0 until 3).map { i ->
            val start = System.currentTimeMillis() / 3_600_000 * 3_600_000 + i * 3_600_000L
            mapOf("tvNo" to call["tvNo"], "title" to "${channelName(call["tvNo"])} programme ${i + 1}",
                "startTime" to start, "endTime" to start + 3_600_000L)
        }
        "/api/aaa/live/screen" -> listOf(mapOf("id" to "${call["proCode"]}-${call["areaCode"]}",
            "imgUrl" to "${url}screen/${call["proCode"]}.png", "model" to call["model"]))
        "/api/mobile/plist" -> mapOf("stbs" to listOf("${call["mac"]}/${call["sn"]}"))
        "/api/mobile/livedata" -> mapOf("token" to md5("${call.mac}|${call["uuid"]}"), "proCodes" to products.keys.sorted())
        "/api/mobile/livedata2" -> mapOf("token" to md5("${call["userAccount"]}|${call["uuid"]}"), "proCodes" to products.keys.sorted())
        "/api/mobile/mypackage" -> products.keys.sorted().mapIndexed { i, code ->
            mapOf("packageId" to i + 1, "name" to products[code], "validDays" to 7) }
        "/api/p/file/v1/dispatch" -> decodeUrl(call["fileUrl"]).let { file ->
            val u = URI(file)
            mapOf("expireTime" to 3600, "fileUrl" to file, "fileSize" to file.length, "fileMd5" to md5(file),
                "domain" to listOf(mapOf("domain" to u.host, "scheme" to u.scheme, "port" to port(u))),
                "hosts" to listOf(mapOf("host" to "127.0.0.1", "scheme" to u.scheme, "port" to port(u))))
        }
        "/json" -> mapOf("status" to "success", "country" to callerCountry, "countryCode" to callerCountryCode,
            "city" to callerCity, "isp" to callerIsp, "query" to callerIp)
        "/ip.json" -> mapOf("ip" to callerIp, "country" to callerCountry, "countryCode" to callerCountryCode,
            "city" to callerCity, "isp" to callerIsp)
        "/api/aaa/auth/dlogin" -> mapOf("mac" to call["mac"], "sn" to call["sn"], "userType" to call["userType"])
        "/api/pro/package/getCrName" -> (call["code"].ifBlank { authorizedPackages.joinToString(",") })
            .split(",").filter { it in authorizedPackages }.joinToString(",") { "$it:CR-${md5(it).take(6)}" }
        "/api/pro/package/getName" -> authorizedPackages.joinToString(",")
        "/api/pro/package/getPackageName" ->
            (if (call["tag"] == "1") crawlerPackages else authorizedPackages + crawlerPackages).joinToString(",")
        "/api/data/coll/put", "/api/data/ota/put" -> mapOf("id" to md5(call["data"] + call["type"]))
        "/api/pro/product/info" -> listOfNotNull(products[call["productCode"]]?.let { name ->
            mapOf("productCode" to call["productCode"], "productName" to name, "extendData" to "{}",
                "imgUrl" to "${url}img/${call["productCode"]}.png", "bgImg" to "${url}bg/${call["productCode"]}.png")
        })
        "/api/pro/retry/hosts" -> Base64.getEncoder().encodeToString(gson.toJson(
            retryHosts.map { (host, list) -> mapOf("host" to host, "list" to list) }).toByteArray())
        else -> throw Refusal("4040", "no such call: ${call.path}")
    }

    private fun categories(product: String) = listOf("news", "sport").map {
        mapOf("id" to "$product-$it", "name" to "${products[product] ?: product} $it", "productCode" to product)
    }

    private fun channelPage(call: Call): Map<String, Any> {
        val all = channels.filter { call["typeCode"].isBlank() || it[2] == call["typeCode"] }
        val size = call["pageSize"].toIntOrNull()?.coerceAtLeast(1) ?: 10
        val no = call["pageNo"].toIntOrNull()?.coerceAtLeast(1) ?: 1
        return mapOf("recCount" to all.size, "pageNo" to no, "pageSize" to size,
            "pageCount" to (all.size + size - 1) / size,
            "pageContent" to all.drop((no - 1) * size).take(size).map {
                mapOf("tvNo" to it[0], "name" to it[1], "typeCode" to it[2], "url" to "${url}live/${it[0]}.m3u8")
            })
    }

    private fun channelName(tvNo: String) = channels.firstOrNull { it[0] == tvNo }?.get(1) ?: tvNo

    /** The URL with a token valid for an hour from now: st=<start>~exp=<end>~sign=<md5>. */
    private fun signed(target: String): String {
        val st = System.currentTimeMillis() / 1000
        val token = "st=$st~exp=${st + 3600}~sign=${md5("$target$st")}"
        return target + (if ('?' in target) "&" else "?") + "token=$token"
    }

    private fun dispatch(target: String): Map<String, Any?> {
        val u = URI(target)
        return mapOf("url" to signed(target),
            "hosts" to listOf(mapOf("hosts" to "127.0.0.1", "scheme" to u.scheme, "port" to port(u))),
            "domain" to listOf(mapOf("domain" to u.host, "scheme" to u.scheme, "port" to port(u))))
    }

    private fun dns(name: String): MockResponse {
        val answers = mutableListOf<Map<String, Any>>()
        var current = name.trimEnd('.')
        var hops = 0
        while (hops++ < 8) {
            val records = hosts[current] ?: break
            val cname = records.firstOrNull { it.startsWith("CNAME:") }?.removePrefix("CNAME:")
            if (cname == null) {
                records.forEach { answers += mapOf("name" to current, "type" to 1, "TTL" to dnsTtl, "data" to it) }
                break
            }
            answers += mapOf("name" to current, "type" to 5, "TTL" to dnsTtl, "data" to cname)
            current = cname
        }
        val status = if (answers.isEmpty()) 3 else 0
        return MockResponse().setHeader("Content-Type", "application/dns-json")
            .setBody(gson.toJson(mapOf("Status" to status, "Question" to listOf(mapOf("name" to name, "type" to 1)),
                "Answer" to answers)))
    }

    private fun decodeUrl(base64: String) = String(Base64.getMimeDecoder().decode(base64))

    private fun port(u: URI) = if (u.port > 0) u.port else if (u.scheme == "https") 443 else 80

    private fun parse(text: String, decode: Boolean = true): Map<String, String> =
        text.split("&").filter { '=' in it }.associate {
            val (k, v) = it.split("=", limit = 2)
            k to (if (decode) URLDecoder.decode(v, "UTF-8") else v)
        }

    private fun md5(text: String) = MessageDigest.getInstance("MD5").digest(text.toByteArray())
        .joinToString("") { "%02x".format(it) }

    companion object {
        const val DEFAULT_PORT = 18080
        const val SUCCESS = "0000"
        private val BARE = setOf("/json", "/ip.json")

        /** The licence side: these always refuse. */
        val LICENCE_PATHS = setOf(
            "/api/aaa/auth/login.json", "/api/aaa/auth/signin.json", "/api/aaa/auth/r.json",
            "/api/aaa/auth/svi/login", "/api/aaa/auth/svi/tlogin", "/api/aaa/auth/svi/register",
            "/api/aaa/auth/svi/reBind", "/api/aaa/auth/svi/trial",
            "/api/mobile/unbind", "/api/mobile/register", "/api/mobile/register2", "/api/mobile/login",
            "/api/mobile/login2", "/api/mobile/auth", "/api/mobile/retrievepwd", "/api/mobile/probationauth",
            "/api/mobile/bind", "/api/mobile/rebind", "/api/mobile/munbind")
    }
}
