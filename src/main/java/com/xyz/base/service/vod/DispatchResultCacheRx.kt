/*
 * Keeps the latest dispatch response for each URL in a process-wide map and serves it as a
 * Flowable until it is judged expired. On a miss, it asks LiveService.dispatchV2 over the network.
 * rxDispatchBean2 picks the cached or the network source and unwraps the bean. rxDispatchResult2
 * turns that bean into candidate URL strings. init should run first so the stored value is used
 * for sn.
 */
package com.xyz.base.service.vod

import android.content.Context
import android.net.Uri
import com.xyz.base.service.ServiceProvider
import com.xyz.base.service.auth.api.ServerTimeHolder
import com.xyz.base.service.live.api.LiveService
import com.xyz.base.service.live.bean.DispatchBean
import com.xyz.base.service.svc.RESULT
import com.xyz.base.utils.DeviceUtil
import com.xyz.base.utils.L
import com.xyz.base.utils.isIp
import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import org.reactivestreams.Subscriber
import java.util.concurrent.ConcurrentHashMap

/**
 * 最近请求 dispatch 结果缓存
 */
object DispatchResultCacheRx {

    /**
     * Keyed by the caller's dispatch url; create overwrites entries and nothing here removes them.
     */
    private val HOLDERS = ConcurrentHashMap<String, TokenFlowable>()

    private var mSn: String? = null
    /**
     * Returns the value stored by init, or calls DeviceUtil on every read if init never ran.
     */
    private val sn: String
        get() = mSn ?: DeviceUtil.getXyzSn()

    private val mLiveService: LiveService by lazy {
        ServiceProvider.getLiveService()
    }

    fun init(context: Context) {
        mSn = DeviceUtil.getXyzSn(context)
    }

    /**
     * A disposed CompositeDisposable disposes anything added later at once, so releasePreload
     * swaps in a new instance after disposing.
     */
    private var compositeDisposable: CompositeDisposable = CompositeDisposable()

    private fun create(url: String, token: String, productCode: String? = null): Flowable<RESULT<DispatchBean>> {
        // A null productCode is sent as an empty string.
        return mLiveService.dispatchV2(url, sn, token, productCode ?: "")
            .doOnSubscribe {
                L.i("Load final url from >>> Network request, $url")
            }
            .doOnNext {
                // Removes null or blank host entries in place before caching, so this needs a
                // mutable list; an immutable one would make remove throw into the stream.
                it?.result?.hosts?.apply {
                    val iterator = iterator()
                    while (iterator.hasNext()) {
                        val bean = iterator.next()
                        if (bean.hosts.isNullOrBlank()) {
                            iterator.remove()
                        }
                    }
                }
                // Every network emission replaces the cached entry for this url before downstream
                // sees it.
                HOLDERS[url] = TokenFlowable(it)
                L.d("Update source >>> $url -> ${displayStr(it)}")
            }
    }

    fun rxDispatchBean2(url: String, token: String, productCode: String? = null, expiredTime: Long = Long.MAX_VALUE): Flowable<DispatchBean> {
        val source = try {
            val flowable = HOLDERS[url]
            // A cache hit needs an entry that isExpired rejects; expiredTime is passed on to
            // ServerTimeHolder.
            if (flowable == null || flowable.isExpired(expiredTime)) {
                create(url, token, productCode)
            } else {
                L.i("Load final url from >>> TokenHolder, $url")
                flowable
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // This fallback and the two below call create without productCode.
            create(url, token)
        }
        return source
            .switchIfEmpty(create(url, token))
            .onErrorResumeNext(create(url, token))
            .flatMap {
                L.i("Get final url >>> ${url} -> ${displayStr(it)} ")
                // Wraps the bean back into a Flowable, which works the same as mapping RESULT to
                // its result.
                Flowable.just(it.result)
            }
    }

    fun rxDispatchResult2(url: String, token: String, productCode: String? = null, expiredTime: Long = Long.MAX_VALUE): Flowable<List<String>> {
        // Host entries come before domain entries. An IP entry with port 8080 and no scheme gives
        // http with authority "ip:8080". A domain entry with no scheme gives https and drops the
        // port. Both keep bean.url's path and query.
        return rxDispatchBean2(url, token, productCode, expiredTime)
            .map { bean ->
                val uri = Uri.parse(bean.url)
                // One builder is reused; each loop pass resets both authority and scheme before
                // build, so no entry keeps settings from the one before it.
                val uriBuilder = uri.buildUpon()
                val hostEntries = bean.hosts.map {
                    Triple(it.hosts, it.scheme, it.port)
                }
                val domainEntries = bean.domain.map {
                    Triple(it.domain, it.scheme, it.port)
                }
                (hostEntries + domainEntries).map {
                    val authority = if (it.first.isIp()) {
                        "${it.first}:${it.third}"
                    } else {
                        it.first
                    }
                    val scheme = it.second ?: if (it.first.isIp()) "http" else "https"
                    uriBuilder.encodedAuthority(authority).scheme(scheme).build().toString()
                }
            }
    }

    /**
     * Same as rxDispatchBean2 with expiredTime left at Long.MAX_VALUE.
     */
    fun rxDispatchBean(url: String, token: String, productCode: String? = null): Flowable<DispatchBean> {
        return rxDispatchBean2(url, token, productCode)
    }

    /**
     * Same as rxDispatchResult2 with expiredTime left at Long.MAX_VALUE.
     */
    fun rxDispatchResult(url: String, token: String, productCode: String? = null): Flowable<List<String>> {
        return rxDispatchResult2(url, token, productCode)
    }

    fun releasePreload() {
        compositeDisposable.dispose()
        compositeDisposable = CompositeDisposable()
    }

    /**
     * Formats a log line as "[scheme]host, [scheme]domain | url".
     */
    private fun displayStr(result: RESULT<DispatchBean>): String {
        val hostEntries = result.result.hosts.map {
            "[${it.scheme}]${it.hosts}"
        }
        val domainEntries = result.result.domain.map {
            "[${it.scheme}]${it.domain}"
        }
        return (hostEntries + domainEntries).joinToString() + " | " + result.result.url
    }

    /**
     * Replays the one cached response to each subscriber; it never calls the network.
     */
    private class TokenFlowable(private val result: RESULT<DispatchBean>) : Flowable<RESULT<DispatchBean>>() {

        fun isExpired(expiredTime: Long = Long.MAX_VALUE): Boolean {
            // An entry counts as expired when it has no hosts, when the URL check says so, or when
            // anything inside throws.
            val expired = runCatching {
                if (result.result?.hosts.isNullOrEmpty()) {
                    true
                } else {
                    ServerTimeHolder.isVodUrlExpired(result.result.url, expiredTime)
                }
            }.getOrDefault(true)
            val msg = "TokenFlowable[${result.result.url}] is expired >>> $expired"
            if (expired) {
                L.e(msg)
            } else {
                L.i(msg)
            }
            return expired
        }

        override fun subscribeActual(s: Subscriber<in RESULT<DispatchBean>>?) {
            // just() hands the subscriber its subscription before the item
            s?.let { Flowable.just(result).subscribe(it) }
        }
    }
}
