/*
 * Stores an IpApiBean in system properties and offers a blocking, time-cached way to look up
 * location info. setIpApiBean clears all MAX_PART keys, then writes the base64 of the bean's JSON
 * across them. getIpApiBean joins the non-empty parts and decodes them. getIpInfo(timeout) reuses
 * the last non-empty result for ten minutes; otherwise it runs LocateService.getIpInfo on a
 * single-thread executor and waits up to timeout milliseconds.
 */
package com.xyz.base.service.locate.api

import com.google.gson.Gson
import com.xyz.base.service.locate.bean.IpApiBean
import com.xyz.base.utils.EncodeUtil
import com.xyz.base.utils.L
import com.xyz.base.utils.SysPropUtil
import com.xyz.base.utils.TimeElapsedValue
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableEmitter
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

private const val IP_INFO_KEY = "sys.ipif.part"
private const val MAX_PART = 10
private const val MAX_LENGTH = 80

// Stores the bean as base64 JSON split over up to MAX_PART system properties of MAX_LENGTH chars each
fun SysPropUtil.setIpApiBean(value: IpApiBean?) {
    // Clearing every part first keeps the tail of a longer earlier value from being joined onto a
    // shorter new one.
    Array(MAX_PART) { it }
        .map { "${IP_INFO_KEY}$it" }
        .forEach { SysPropUtil.set(it, "") }

    EncodeUtil.base64Encode(value?.let { Gson().toJson(it) } ?: "").apply {
        for (i in 0 until MAX_PART) {
            val start = i * MAX_LENGTH
            val end = (i + 1) * MAX_LENGTH
            // Example: a 170-char string writes 0..80 at i=0 and 80..160 at i=1; at i=2, end 240
            // exceeds lastIndex 169, so the remaining 10 chars go to part 2 and the loop stops.
            if (end > lastIndex) {
                SysPropUtil.set("${IP_INFO_KEY}$i", substring(start))
                break
            } else {
                SysPropUtil.set("${IP_INFO_KEY}$i", substring(start, end))
            }
        }
    }
}

fun SysPropUtil.getIpApiBean(): IpApiBean? {
    Array(MAX_PART) { it }
        .map { "${IP_INFO_KEY}$it" }
        .map { SysPropUtil.get(it, "") }
        .filter { it.isNotEmpty() }
        .joinToString("")
        .let { EncodeUtil.base64Decode(it) }
        .let {
            // A blank decoded string yields null, and JSON that Gson can't parse also yields null
            // through runCatching.
            if (it.isBlank()) {
                null
            } else {
                runCatching { Gson().fromJson(it, IpApiBean::class.java) }.getOrNull()
            }
        }.let {
            return it
        }
}


private var mTimeElapsedValue: TimeElapsedValue<IpApiBean>? = null
private val mSingleExecutor = Executors.newSingleThreadExecutor()

@Synchronized
fun LocateService.getIpInfo(timeout: Long): IpApiBean? {
    val cached = mTimeElapsedValue
    // A cached value with elapsedTime below 10 * 60 * 1000 is returned without subscribing;
    // @Synchronized makes concurrent callers wait instead of starting parallel lookups.
    if (cached != null && cached.elapsedTime < 10 * 60 * 1000L) {
        L.d("getIpInfo old >>> ${cached.value}")
        return cached.value
    } else {
        var ipApiBean: IpApiBean? = null
        val startTime = System.currentTimeMillis()
        CountDownLatch(1).let { latch ->
            val disposable = getIpInfo()
                .subscribeOn(Schedulers.from(mSingleExecutor))
                .subscribe({
                    L.d("getIpInfo success >>> $it")
                    // the empty bean that stands for "no source answered" is not kept
                    if (!it.status.isNullOrEmpty()) mTimeElapsedValue = TimeElapsedValue(it)
                    ipApiBean = it
                    latch.countDown()
                }) {
                    L.w("getIpInfo fail >>> $it")
                    latch.countDown()
                }
            // If the timeout passes first, ipApiBean is still null and null is returned; an
            // interrupted wait is swallowed the same way, and dispose then cancels the
            // subscription.
            runCatching { latch.await(timeout, TimeUnit.MILLISECONDS) }
            disposable.dispose()
            L.d("getIpInfo cost >>> ${System.currentTimeMillis() - startTime}ms")
            return ipApiBean
        }
    }
}

fun <T> createFlowable(block: (emitter: FlowableEmitter<T>) -> Unit): Flowable<T> {
    return Flowable.create<T>({ block(it) }, BackpressureStrategy.BUFFER)
}

/**
 * The empty status is what getIpInfo(timeout) checks so that this bean is returned but never
 * cached.
 */
fun createEmptyIpApiBean(): IpApiBean {
    return IpApiBean().also {
        it.`as` = ""
        it.city = ""
        it.country = ""
        it.countryCode = ""
        it.isp = ""
        it.lat = 0.0
        it.lon = 0.0
        it.org = ""
        it.query = ""
        it.region = ""
        it.regionName = ""
        it.status = ""
        it.timezone = ""
        it.zip = ""
    }
}
