/*
 * Keeps a cache file of HTTPS DNS probe results and uses it to choose which configured resolvers
 * to use. getAvailableDns and update read the file through LocalResult. When the file's first line
 * does not match the current tag, or an entry is missing or stale, they start a background probe
 * on checkingThread. That probe looks up a fixed host with each resolver and rewrites the file.
 * getAvailableDns answers from the cache as it stands and never waits for the probe, so the first
 * call after a tag change returns an empty list.
 */
package com.xyz.base.app.yesapi.httpsdns

import android.content.Context
import android.os.Build
import android.os.Environment
import com.xyz.base.utils.AndroidUtil
import com.xyz.base.utils.EncodeUtil
import com.xyz.base.utils.L
import com.xyz.base.utils.kt.containKTX
import java.io.File

@Deprecated(level = DeprecationLevel.ERROR, message = "")
class HttpsDnsDetector(
    private val context: Context,
    private val dnsArray: Array<DNS> = arrayOf(
        CloudflareDns,
        GoogleDns,
        SystemDns
    )
) {

    companion object {

        private const val FILENAME = "available_http_dns_v2"

        // Six hours in milliseconds
        private const val EXPIRE = 3600000 * 6

    }

    /**
     * Only one probe thread is tracked; starting a new probe or calling stop interrupts the
     * previous one.
     */
    private var checkingThread: Thread? = null

    /**
     * Written as the file's first line and compared by LocalResult.isAvailable. It is recomputed
     * on each read from AndroidUtil.systemBootTime() in whole seconds, so cached results count
     * only while that value stays the same.
     */
    private val mTag
        get() = run {
            EncodeUtil.md5Encode16((AndroidUtil.systemBootTime() / 1000).toString())
        }

    /**
     * Runs on a new thread, so callers return before the file is updated.
     */
    private fun startHttpDnsAvailabilityProbe(vararg dnsList: DNS) {
        checkingThread?.interrupt()
        checkingThread = Thread {
            L.i("[HttpDNS] Start Httpdns probe: ${dnsList.joinToString { "[${it.type}]" }}")
            val map = dnsList.map { dnsServer ->
                var available = false
                // A server whose lookup throws is kept as unavailable with cost -1, so it is still
                // written and is not probed again until its entry expires.
                var cost = -1L
                try {
                    val startTime = System.currentTimeMillis()
                    // An empty answer also counts as unavailable, but its cost is still measured
                    // in milliseconds.
                    available = dnsServer.lookup("dns-probe.example").isNotEmpty()
                    cost = System.currentTimeMillis() - startTime
                } catch (e: Throwable) {
                    L.wtf("[HttpDNS] Probe ${dnsServer.type} fail: ${e.message}, ignore")
                }
                Triple(dnsServer, available, cost)
            }
            writeProbedResult(getAvailableHttpDnsFile(), map)
        }.apply { start() }
    }

    /**
     * The merged file holds the tag, then the write time, then one line per resolver, with the
     * fresh results first.
     */
    private fun writeProbedResult(file: File, map: List<Triple<DNS, Boolean, Long>>) {
        // Line format: type:available:cost:timestamp
        val list = map.map { "${it.first.type}:${it.second}:${it.third}:${System.currentTimeMillis()}" }.toMutableList()
        // Keeps older lines for resolvers not probed this time. Matching is by substring, so an
        // old line is dropped when any new line contains its type name.
        list += getLocalProbedResult().dnsProbeResults.filter { result ->
            list.none { it.contains(result.type) }
        }.map { it.line }
        // Adds a trailing newline after the last entry line.
        list[list.lastIndex] = "${list[list.lastIndex]}\n"
        val array = arrayOf(mTag, System.currentTimeMillis()) + list.toTypedArray()
        L.i("[HttpDNS] Probe result")
        array.forEach {
            L.i("[HttpDNS]       $it")
        }
        file.writeText(array.joinToString("\n"))
    }

    private fun getLocalProbedResult(): LocalResult {
        val availableHttpDnsFile = getAvailableHttpDnsFile()
        L.i("[HttpDNS] Probed result file: $availableHttpDnsFile")
        // readLines on an empty, just-created file gives no lines, so isAvailable is false and a
        // full probe follows.
        return LocalResult(availableHttpDnsFile.readLines()).apply {
            L.i("[HttpDNS] Local probe result >>> $this")
        }
    }

    /**
     * Tries the public Documents folder on API 19 and up, or filesDir below that, creating the
     * folder and file as needed. Any failure there, or a file that cannot be both read and
     * written, falls back to cacheDir, where creation errors are not caught.
     */
    private fun getAvailableHttpDnsFile(): File {
        var file: File? = null
        try {
            val folder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
            } else {
                context.filesDir
            }
            if (!folder.exists()) {
                val mk = folder.mkdirs()
                L.i("[HttpDNS] $folder not exist, and make dir: $mk")
            }
            if (folder.exists()) {
                file = File(folder, FILENAME)
            }
        } catch (e: Throwable) {
        }

        if (file != null) {
            if (!file.exists()) {
                try {
                    file.createNewFile()
                } catch (e: Exception) {
                }
            }
        }

        file?.setWritable(true)
        file?.setReadable(true)

        if (file == null || !file.exists() || !file.canRead() || !file.canWrite()) {
            file = File(context.cacheDir, FILENAME)
            if (!file.exists()) {
                file.createNewFile()
            }
        }
        return file
    }

    fun getAvailableDns(): List<DNS> {
        val localProbedResult = getLocalProbedResult()
        // With a tag mismatch none of the cached lines are used: every resolver is probed and the
        // answer is empty for now.
        if (!localProbedResult.isAvailable()) {
            startHttpDnsAvailabilityProbe(*dnsArray)
            return emptyList()
        }
        val dnsProbeResults = localProbedResult.dnsProbeResults
        val noProbeResultInLocal = dnsArray.filter { dns ->
            !dnsProbeResults.containKTX { dnsProbeResult -> dnsProbeResult.type == dns.type }
        }
        L.i("[HttpDNS] NoProbeResultInLocal >>> ${noProbeResultInLocal.joinToString { it.type }}")
        val expiredInLocal = dnsArray.filter { dns ->
            dnsProbeResults.containKTX { dnsProbeResult -> dnsProbeResult.type == dns.type && dnsProbeResult.isExpired() }
        }
        L.i("[HttpDNS] ExpiredInLocal >>> ${expiredInLocal.joinToString { it.type }}")
        // Example: Cloudflare available at 80 ms and Google available at 40 ms gives [Google,
        // Cloudflare]. Expired entries still count here; they are only probed again.
        val availableDns = dnsArray.filter { dns ->
            dnsProbeResults.containKTX { dnsProbeResult -> dnsProbeResult.type == dns.type && dnsProbeResult.isAvailable() }
        }.sortedBy { dns ->
            dnsProbeResults.firstOrNull { it.type == dns.type }?.cost
        }
        // Missing and expired resolvers are probed in the background, so the returned list
        // reflects the cache as it was before that probe finishes.
        if (noProbeResultInLocal.isNotEmpty() || expiredInLocal.isNotEmpty()) {
            startHttpDnsAvailabilityProbe(*(noProbeResultInLocal + expiredInLocal).toTypedArray())
        }
        L.i("[HttpDNS] AvailableDns >>> ${availableDns.joinToString { it.type }}")
        return availableDns
    }

    /**
     * Makes the same refresh decisions as getAvailableDns but returns nothing.
     */
    fun update() {
        val localProbedResult = getLocalProbedResult()
        if (!localProbedResult.isAvailable()) {
            startHttpDnsAvailabilityProbe(*dnsArray)
        } else {
            val dnsProbeResults = localProbedResult.dnsProbeResults
            val noProbeResultDnsList = dnsArray.filter { dns ->
                !dnsProbeResults.containKTX { dnsProbeResult -> dnsProbeResult.type == dns.type }
            }
            val expiredDnsList = dnsArray.filter { dns ->
                dnsProbeResults.containKTX { dnsProbeResult -> dnsProbeResult.type == dns.type && dnsProbeResult.isExpired() }
            }
            if (noProbeResultDnsList.isNotEmpty() || expiredDnsList.isNotEmpty()) {
                startHttpDnsAvailabilityProbe(*(noProbeResultDnsList + expiredDnsList).toTypedArray())
            }
        }
    }

    /**
     * Only requests an interrupt; a lookup already running is not awaited.
     */
    fun stop() {
        checkingThread?.interrupt()
    }

    /**
     * Parses the cache file's lines; every getter splits the lines again on each access.
     */
    private class LocalResult(private val lines: List<String>) {

        private val mTag
            get() = run {
                EncodeUtil.md5Encode16((AndroidUtil.systemBootTime() / 1000).toString())
            }

        fun isAvailable(): Boolean {
            return lines.getOrNull(0) == mTag
        }

        val dnsProbeResults
            get(): List<DnsProbeResult> {
                // Only lines with exactly four colon-separated fields count as entries, which
                // skips the tag line and the write-time line; a type containing ':' would be
                // dropped.
                return lines.filter { it.contains(":") && (it.split(":").size == 4) }.map { DnsProbeResult(it) }
            }

        override fun toString(): String {
            return "LocalResult(isAvailable=${isAvailable()}, dnsProbeResults=${dnsProbeResults})"
        }

        class DnsProbeResult(val line: String) {
            private val split = line.split(":")
            val type get() = split[0]
            fun isAvailable() = split[1].toBoolean()
            val cost get() = split[2].toLong()
            /**
             * A timestamp that does not parse as a Long counts as not expired.
             */
            fun isExpired() = run {
                split[3].toLongOrNull()?.let {
                    isExpired(it)
                } ?: false
            }

            private fun isExpired(expiredAt: Long): Boolean {
                // EXPIRE is 21,600,000 ms, so an entry written at time t is stale once the current
                // time exceeds t + 21,600,000.
                return System.currentTimeMillis() - expiredAt > EXPIRE
            }

            override fun toString(): String {
                return "DnsProbeResult(type=$type, available=${isAvailable()}, cost=$cost, isExpired=${isExpired()})"
            }
        }
    }
}
