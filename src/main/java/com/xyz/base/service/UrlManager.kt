/*
 * Keeps a rotating list of base URLs for each service interface so callers can fail over between
 * hosts. init registers one lazy factory per class; each accessor looks up that factory, builds
 * and caches the class's XIterator in baseUrls on first use, then reads or moves its cursor. The
 * cursor is shared by every caller of the same class, so next, previous and reset from one caller
 * change what current returns to all the others.
 */
package com.xyz.base.service

import android.content.Context
import com.xyz.base.app.svc.goodEgg
import com.xyz.base.service.ad.api.AdService
import com.xyz.base.service.app.api.AppService
import com.xyz.base.service.auth.api.AuthServiceInner
import com.xyz.base.service.device.api.DeviceService
import com.xyz.base.service.download.api.DownloadServiceInner
import com.xyz.base.service.gcpspeech.api.SpeechService
import com.xyz.base.service.help.api.HelpService
import com.xyz.base.service.ktv.api.KtvService
import com.xyz.base.service.live.api.EpgServiceInner
import com.xyz.base.service.live.api.LiveServiceInner
import com.xyz.base.service.live.api.VLiveService
import com.xyz.base.service.locate.api.LocateServiceInner
import com.xyz.base.service.marquee.api.MarqueeService
import com.xyz.base.service.mobile.api.MobileServiceInner
import com.xyz.base.service.ota.api.OTAService
import com.xyz.base.service.product.api.ProductService
import com.xyz.base.service.reporter.api.ReporterService
import com.xyz.base.service.ui_template.api.TemplateService
import com.xyz.base.service.user.api.UserService
import com.xyz.base.service.vod.api.MVodService
import com.xyz.base.service.vod.api.VodService
import com.xyz.base.service.vod.api.VodServiceV2
import com.xyz.base.utils.L
import com.xyz.base.utils.SysPropUtil
import com.xyz.base.utils.XIterator
import com.xyz.base.utils.XIteratorImpl
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap

object UrlManager {
    /**
     * Holds one live iterator per class. It is created on the class's first access and never
     * replaced, so calling init again does not affect classes that have already been accessed.
     */
    private val baseUrls: ConcurrentHashMap<Class<*>, XIterator<String>> by lazy {
        ConcurrentHashMap()
    }
    /**
     * Filled by init; a missing key here makes every accessor throw on its !! lookup.
     */
    private val urlIteratorFactories: ConcurrentHashMap<Class<*>, () -> XIterator<String>> by lazy {
        ConcurrentHashMap()
    }
    /**
     * Several classes share an array, such as VodService, VodServiceV2 and MVodService. Each still
     * gets its own iterator, so advancing one does not move the others.
     */
    private val urls = mutableListOf<Pair<Class<out Any>, Int>>(
        AuthServiceInner::class.java to R.array.auth_base_url,
        LiveServiceInner::class.java to R.array.live_base_url,
        MobileServiceInner::class.java to R.array.mobile_base_url,
        EpgServiceInner::class.java to R.array.epg_base_url,
        ProductService::class.java to R.array.product_base_url,
        AdService::class.java to R.array.ui_base_url,
        AppService::class.java to R.array.app_base_url,
        LocateServiceInner::class.java to R.array.ip_api_base_url,
        VodService::class.java to R.array.vod_base_url,
        VodServiceV2::class.java to R.array.vod_base_url,
        MVodService::class.java to R.array.vod_base_url,
        UserService::class.java to R.array.user_base_url,
        VLiveService::class.java to R.array.vlive_base_url,
        TemplateService::class.java to R.array.ui_base_url,
        DeviceService::class.java to R.array.device_base_url,
        OTAService::class.java to R.array.ota_base_url,
        ReporterService::class.java to R.array.reporter_base_url,
        SpeechService::class.java to R.array.speech_base_url,
        KtvService::class.java to R.array.ktv_base_url,
        HelpService::class.java to R.array.product_base_url,
        MarqueeService::class.java to R.array.product_base_url,
        DownloadServiceInner::class.java to R.array.download_base_url,
    )


    /**
     * Must run before any accessor, since accessors use urlIteratorFactories[clazz]!! and throw for
     * a class not registered here. Only factories are stored; resources are read on a class's first
     * access.
     */
    fun init(context: Context) {
        val resources = context.resources
        synchronized(this) {
            urls.forEach { (clazz, resId) ->
                urlIteratorFactories[clazz] = {
                    val list: MutableList<String> =
                        resources.getStringArray(resId).toMutableList()
                    // A system property named after the resource entry overrides with a preferred url
                    val customUrl = SysPropUtil.get(
                        "persist.sys.${resources.getResourceEntryName(resId)}",
                        ""
                    )
                    if (customUrl.isNotBlank()) {
                        // The override goes at index 0, ahead of the resource entries. For
                        // vod_base_url the property read is persist.sys.vod_base_url, so three
                        // resource URLs plus a set property give a four-entry list.
                        list.add(0, customUrl)
                    }
                    L.v("${clazz.simpleName}'s urls: ${list.joinToString()}")
                    XIteratorImpl(list.toList())
                }
            }
        }
    }

    /**
     * Returns a copy of the full list, including any override. Mutating the copy does not change
     * the iterator.
     */
    fun getServiceUrl(clazz: Class<*>) =
        urlIteratorFactories[clazz]!!.let {
            baseUrls.safeGetOrPut(clazz, defaultValue = it)
        }.list.toList()

    /**
     * Advances the shared cursor and returns the new URL, with null turned into an empty string.
     */
    fun next(clazz: Class<*>) = urlIteratorFactories[clazz]!!.let {
        baseUrls.safeGetOrPut(clazz, defaultValue = it)
    }.next().goodEgg().orEmpty()

    fun current(clazz: Class<*>) = urlIteratorFactories[clazz]!!.let {
        baseUrls.safeGetOrPut(clazz, defaultValue = it)
    }.apply {
        // If the iterator has no current element yet, it is stepped forward until now() yields
        // one.
        while (this.now() == null) {
            this.next()
        }
    }.now().goodEgg().orEmpty()

    /**
     * Moves the shared cursor using the BACKWARD_LOOP finder instead of the default forward step.
     */
    fun previous(clazz: Class<*>) = urlIteratorFactories[clazz]!!.let {
        baseUrls.safeGetOrPut(clazz, defaultValue = it)
    }.next(XIterator.NextIndexFinder.Default.BACKWARD_LOOP)
        .goodEgg().orEmpty()

    /**
     * Repositions the cursor using the HEAD finder. The URL this returns is discarded; call
     * current to read it.
     */
    fun reset(clazz: Class<*>) {
        urlIteratorFactories[clazz]!!.let {
            baseUrls.safeGetOrPut(clazz, defaultValue = it)
        }.next(XIterator.NextIndexFinder.Default.HEAD)
    }

    /**
     * Counts the list built by the factory, so a set system-property override adds one to the
     * resource count.
     */
    fun urlSize(clazz: Class<*>) = urlIteratorFactories[clazz]!!.let {
        baseUrls.safeGetOrPut(clazz, defaultValue = it)
    }.list.size

    // getOrPut guarded by a class-wide lock so the default is created only once per key
    private fun <K, V> ConcurrentMap<K, V>.safeGetOrPut(key: K, defaultValue: () -> V): V =
        synchronized(UrlManager::class.java) {
            get(key) ?: defaultValue().let { default -> putIfAbsent(key, default) ?: default }
        }
}
