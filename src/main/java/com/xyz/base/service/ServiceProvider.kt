/*
 * Sets up the app's network services. It builds one OkHttp builder and one Retrofit builder, adds
 * interceptors, an event listener dispatcher, a disk cache, DoH DNS and no proxy to them, then
 * registers every service interface with YesApi. A few services get copies of the OkHttp builder
 * with their own timeouts or redirect settings. Each getter returns a new dynamic proxy whose
 * calls go to a ServiceHandler, which holds the application, the interface, a base URL lambda and
 * a retry count. init must run first because the getters read the lateinit application field.
 */
package com.xyz.base.service

import android.app.Application
import android.content.Context

import com.xyz.base.app.yesapi.EventListenerFactoryDispatcher
import com.xyz.base.app.yesapi.IEventListener
import com.xyz.base.app.yesapi.YesApi
import com.xyz.base.app.yesapi.doh.DoH
import com.xyz.base.service.ad.api.AdService
import com.xyz.base.service.app.api.AppService
import com.xyz.base.service.auth.api.AuthService
import com.xyz.base.service.auth.api.AuthServiceImpl
import com.xyz.base.service.auth.api.AuthServiceInner
import com.xyz.base.service.device.api.DeviceService
import com.xyz.base.service.download.api.DownloadService
import com.xyz.base.service.download.api.DownloadServiceImpl
import com.xyz.base.service.download.api.DownloadServiceInner
import com.xyz.base.service.gcpspeech.api.SpeechService
import com.xyz.base.service.help.api.HelpService
import com.xyz.base.service.ktv.api.KtvService
import com.xyz.base.service.live.api.EpgService
import com.xyz.base.service.live.api.EpgServiceImpl
import com.xyz.base.service.live.api.EpgServiceInner
import com.xyz.base.service.live.api.LiveService
import com.xyz.base.service.live.api.LiveServiceImpl
import com.xyz.base.service.live.api.LiveServiceInner
import com.xyz.base.service.live.api.VLiveService
import com.xyz.base.service.locate.api.LocateService
import com.xyz.base.service.locate.api.LocateServiceImpl
import com.xyz.base.service.locate.api.LocateServiceInner
import com.xyz.base.service.marquee.api.MarqueeService
import com.xyz.base.service.mobile.api.MobileService
import com.xyz.base.service.mobile.api.MobileServiceImpl
import com.xyz.base.service.mobile.api.MobileServiceInner
import com.xyz.base.service.ota.api.OTAService
import com.xyz.base.service.product.api.ProductService
import com.xyz.base.service.reporter.api.ReporterService
import com.xyz.base.service.rxcache.RxCacheHolder
import com.xyz.base.service.svc.BlockCheckInterceptor
import com.xyz.base.service.svc.ExtraInfoInterceptor
import com.xyz.base.service.svc.SvcDecryptConverterFactory
import com.xyz.base.service.svc.SvcExWrapperCallAdapterFactory
import com.xyz.base.service.svc.XyzHeaderDownInterceptor
import com.xyz.base.service.ui_template.api.TemplateService
import com.xyz.base.service.user.api.UserService
import com.xyz.base.service.vod.api.MVodService
import com.xyz.base.service.vod.api.VodService
import com.xyz.base.service.vod.api.VodServiceV2
import com.xyz.base.utils.L

import java.io.File
import java.net.Proxy
import java.util.concurrent.TimeUnit

import okhttp3.Cache
import okhttp3.OkHttpClient

import retrofit2.Retrofit

/**
 * A process-wide singleton. Until init runs, its lateinit fields are unset, so any getter called
 * before init fails with UninitializedPropertyAccessException when rxRetryableService reads
 * mApplication.
 */
object ServiceProvider {
    private lateinit var mApplication: Application
    private lateinit var okHttpClientBuilder: OkHttpClient.Builder
    private lateinit var retrofitBuilder: Retrofit.Builder
    /**
     * Created eagerly and handed to every OkHttp builder set up below, so addEventListener and
     * removeEventListener can be called before or after init and always act on this one instance.
     */
    private val mEventListenerFactoryDispatcher = EventListenerFactoryDispatcher()

    /**
     * Order matters: the builders and mApplication are set before any register call or proxy uses
     * them, and each init step below starts from the same two builders.
     */
    fun init(context: Context) {
        // This apply is the private extension below that takes a Context, not Kotlin's scope
        // function apply, which takes a lambda.
        okHttpClientBuilder = YesApi.newDefaultOkHttpClientBuilder().apply(context)
        retrofitBuilder = YesApi.newDefaultRetrofitBuilder().apply(context)
        // Uses applicationContext when it is an Application, otherwise the context itself. If
        // neither is an Application, !! throws NullPointerException, and no service gets
        // registered, although both builders are already assigned.
        mApplication = context.applicationContext as? Application ?: (context as? Application)!!
        // init rxCache
        RxCacheHolder.init(context)
        MockManager.init(context)
        // UrlManager is set up here, before any getter runs; getEpgService later takes its
        // fallback base URL from UrlManager.current.
        loadBaseUrls(context)
        // Each of the 22 getters below names an interface registered in one of these calls. Auth,
        // Mobile, Locate, Live, Download and Epg register their Inner interfaces, which the
        // getters then wrap.
        initMobileService()
        initProductService()
        initAdService()
        initAppStoreService()
        initLocateService()
        initVodService()
        initVod2Service()
        initMobileVodService()
        initUserService()
        initVLiveService()
        initEpgService()
        initUITemplateService()
        initDeviceService()
        initOTAService()
        initReporterService()
        initSpeechService()
        initAuthService()
        initLiveService()
        initDownloadService()
        initKTVService()
        initHelpService()
        initMarqueeService()
    }

    /**
     * Registers with the shared builders unchanged, so this service gets the common interceptors,
     * cache, DoH and no-proxy settings with whatever timeouts the default builder carries.
     */
    private fun initMarqueeService() {
        YesApi.register(MarqueeService::class.java, retrofitBuilder, okHttpClientBuilder)
    }

    private fun initHelpService() {
        YesApi.register(HelpService::class.java, retrofitBuilder, okHttpClientBuilder)
    }

    private fun loadBaseUrls(context: Context) {
        UrlManager.init(context)
    }

    /**
     * Uses the shared builders unchanged, like the Marquee and Help services.
     */
    private fun initOTAService() {
        YesApi.register(OTAService::class.java, retrofitBuilder, okHttpClientBuilder)

    }

    private fun initSpeechService() {
        // OkHttp builder setters change the receiver and return it, so each service that sets its
        // own options does so on a copy of the shared okHttpClientBuilder.
        val builder = okHttpClientBuilder.build().newBuilder()
                .connectTimeout(15,TimeUnit.SECONDS)
                .readTimeout(15,TimeUnit.SECONDS)
                .writeTimeout(15,TimeUnit.SECONDS)
        YesApi.register(SpeechService::class.java, retrofitBuilder, builder)
    }

    /**
     * Gets the same 15 second copy as the speech service. Its getter defaults to a retry count of
     * 0, where every other getter defaults to 3.
     */
    private fun initReporterService() {
        val builder = okHttpClientBuilder.build().newBuilder()
                .connectTimeout(15,TimeUnit.SECONDS)
                .readTimeout(15,TimeUnit.SECONDS)
                .writeTimeout(15,TimeUnit.SECONDS)
        YesApi.register(ReporterService::class.java, retrofitBuilder, builder)
    }

    private fun initDeviceService() {
        YesApi.register(DeviceService::class.java, retrofitBuilder, okHttpClientBuilder)
    }

    private fun initUITemplateService() {
        YesApi.register(TemplateService::class.java, retrofitBuilder, okHttpClientBuilder)
    }

    private fun initUserService() {
        YesApi.register(UserService::class.java, retrofitBuilder, okHttpClientBuilder)
    }

    private fun initVodService() {
        val builder = okHttpClientBuilder.build().newBuilder()
                .connectTimeout(15,TimeUnit.SECONDS)
                .readTimeout(15,TimeUnit.SECONDS)
                .writeTimeout(15,TimeUnit.SECONDS)
        // Retrofit.Builder.client also changes the shared retrofitBuilder, but YesApi sets each
        // service's client from its registered OkHttp builder before it builds.
        YesApi.register(VodService::class.java, retrofitBuilder.client(builder.build()), builder)
    }

    /**
     * Built like the VodService, with its own copy of the builder and 15 second connect, read and
     * write timeouts.
     */
    private fun initVod2Service() {
        val builder = okHttpClientBuilder.build().newBuilder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
        YesApi.register(VodServiceV2::class.java, retrofitBuilder.client(builder.build()), builder)
    }

    private fun initMobileVodService() {
        YesApi.register(MVodService::class.java, retrofitBuilder, okHttpClientBuilder)
    }

    private fun initLocateService() {
        // Redirects are turned off on a copy, for this service only.
        YesApi.register(LocateServiceInner::class.java, retrofitBuilder,
                okHttpClientBuilder.build().newBuilder().followRedirects(false).followSslRedirects(false))
    }

    private fun initAdService() {
        YesApi.register(AdService::class.java, retrofitBuilder, okHttpClientBuilder)
    }

    private fun initAppStoreService() {
        YesApi.register(AppService::class.java, retrofitBuilder, okHttpClientBuilder)
    }

    private fun initProductService() {
        YesApi.register(ProductService::class.java, retrofitBuilder, okHttpClientBuilder)
    }

    private fun initMobileService() {
        // Registers the Inner interface; getMobileService wraps its proxy in MobileServiceImpl.
        YesApi.register(MobileServiceInner::class.java, retrofitBuilder, okHttpClientBuilder)
    }

    private fun initAuthService() {
        // 5 second timeouts, on a copy, for this service only.
        val builder = okHttpClientBuilder.build().newBuilder()
                .connectTimeout(5,TimeUnit.SECONDS)
                .readTimeout(5,TimeUnit.SECONDS)
                .writeTimeout(5,TimeUnit.SECONDS)
        YesApi.register(AuthServiceInner::class.java, retrofitBuilder.client(builder.build()), builder)

    }

    private fun initLiveService() {
        // Registered as the Inner interface, which getLiveService wraps in LiveServiceImpl.
        YesApi.register(LiveServiceInner::class.java, retrofitBuilder, okHttpClientBuilder)
    }

    private fun initDownloadService(){
        YesApi.register(DownloadServiceInner::class.java, retrofitBuilder, okHttpClientBuilder)
    }

    private fun initKTVService(){
        YesApi.register(KtvService::class.java, retrofitBuilder, okHttpClientBuilder)
    }

    private fun initVLiveService() {
        YesApi.register(VLiveService::class.java, retrofitBuilder, okHttpClientBuilder)
    }

    private fun initEpgService() {
        // Registered as the Inner interface; getEpgService wraps it and gives it a fallback base
        // URL.
        YesApi.register(EpgServiceInner::class.java, retrofitBuilder, okHttpClientBuilder)
    }

    /**
     * Every call makes a new proxy. The lambda only returns the captured baseUrl, so a null
     * baseUrl goes through to ServiceHandler unchanged, and ServiceHandler decides what null
     * means. Retry defaults to 3.
     */
    fun getAuthService(baseUrl: String? = null, retry: Int = 3): AuthService {
        return AuthServiceImpl(rxRetryableService(AuthServiceInner::class.java, retry) { baseUrl } )
    }

    /**
     * The raw proxy implements only MobileServiceInner, and MobileServiceImpl wraps it to give
     * callers the MobileService type.
     */
    fun getMobileService(baseUrl: String? = null, retry: Int = 3): MobileService {
        return MobileServiceImpl(rxRetryableService(MobileServiceInner::class.java, retry) { baseUrl } )
    }

    fun getProductService(baseUrl: String? = null, retry: Int = 3): ProductService {
        return rxRetryableService(ProductService::class.java, retry) { baseUrl }
    }

    fun getAdService(baseUrl: String? = null, retry: Int = 3): AdService {
        return rxRetryableService(AdService::class.java, retry) { baseUrl }
    }

    fun getAppService(baseUrl: String? = null, retry: Int = 3): AppService {
        return rxRetryableService(AppService::class.java, retry) { baseUrl }
    }

    fun getHelpService(baseUrl: String? = null, retry: Int = 3): HelpService {
        return rxRetryableService(HelpService::class.java, retry) { baseUrl }
    }

    fun getLocateService(baseUrl: String? = null, retry: Int = 3): LocateService {
        return LocateServiceImpl(rxRetryableService<LocateServiceInner>(LocateServiceInner::class.java, retry) { baseUrl })

    }

    fun getMarqueeService(baseUrl: String? = null, retry: Int = 3): MarqueeService {
        return rxRetryableService(MarqueeService::class.java, retry) { baseUrl }
    }

    fun getVodService(baseUrl: String? = null, retry: Int = 3): VodService {
        return rxRetryableService(VodService::class.java, retry) { baseUrl }
    }

    fun getVod2Service(baseUrl: String? = null, retry: Int = 3): VodServiceV2 {
        return rxRetryableService(VodServiceV2::class.java, retry) { baseUrl }
    }

    fun getMobileVodService(baseUrl: String? = null, retry: Int = 3):MVodService {
        return rxRetryableService(MVodService::class.java, retry) { baseUrl }
    }

    fun getUserService(baseUrl: String? = null, retry: Int = 3): UserService {
        return rxRetryableService(UserService::class.java, retry) { baseUrl }
    }

    fun getLiveService(baseUrl: String? = null, retry: Int = 3): LiveService {
        return LiveServiceImpl(rxRetryableService<LiveServiceInner>(LiveServiceInner::class.java, retry) { baseUrl })
    }

    fun getDownloadService(baseUrl: String? = null, retry: Int = 3): DownloadService {
        return DownloadServiceImpl(rxRetryableService<DownloadServiceInner>(DownloadServiceInner::class.java, retry) { baseUrl })
    }

    fun getVLiveService(baseUrl: String? = null, retry: Int = 3): VLiveService {
        return rxRetryableService(VLiveService::class.java, retry) { baseUrl }
    }

    fun getEpgService(baseUrl: String? = null, retry: Int = 3): EpgService {
        // This is the only getter whose lambda has a fallback. When baseUrl is null,
        // UrlManager.current is asked whenever ServiceHandler invokes the lambda, not once here.
        return EpgServiceImpl(rxRetryableService(EpgServiceInner::class.java, retry) {
            baseUrl ?: UrlManager.current(EpgServiceInner::class.java)
        })
    }

    fun getUITemplateService(baseUrl: String? = null, retry: Int = 3): TemplateService {
        return rxRetryableService(TemplateService::class.java, retry) { baseUrl }
    }

    fun getDeviceService(baseUrl: String? = null, retry: Int = 3): DeviceService {
        return rxRetryableService(DeviceService::class.java, retry) { baseUrl }
    }

    fun getOTAService(baseUrl: String? = null, retry: Int = 3): OTAService {
        return rxRetryableService(OTAService::class.java, retry) { baseUrl }
    }

    /**
     * Defaults to a retry count of 0, unlike the other getters, which default to 3.
     */
    fun getReporterService(baseUrl: String? = null, retry: Int = 0): ReporterService {
        return rxRetryableService(ReporterService::class.java, retry) { baseUrl }
    }

    fun getKTVService(baseUrl: String? = null, retry: Int = 3): KtvService {
        return rxRetryableService(KtvService::class.java, retry) { baseUrl }
    }

    fun getSpeechService(baseUrl: String? = null, retry: Int = 3): SpeechService {
        return rxRetryableService(SpeechService::class.java, retry) { baseUrl }
    }

    /**
     * interceptors() is the builder's mutable list. Inserting at indexes 0 and 1 puts
     * BlockCheckInterceptor first and ExtraInfoInterceptor second, ahead of any interceptors the
     * default builder already holds. The network interceptor goes at the end of its own list.
     */
    private fun OkHttpClient.Builder.apply(context: Context): OkHttpClient.Builder {
        interceptors().apply {
            add(0, BlockCheckInterceptor(context))
            add(1, ExtraInfoInterceptor())
        }
        eventListenerFactory(mEventListenerFactoryDispatcher)
        addNetworkInterceptor(XyzHeaderDownInterceptor())
        // 100L keeps the product a Long: 100 × 1024 × 1024 = 104,857,600 bytes, stored under the
        // app cache directory. Copies made with build().newBuilder() keep this same Cache
        // instance, so every registered service shares one cache directory.
        cache(Cache(File(context.cacheDir, "service_api_cache"), 100L * 1024 * 1024))
        dns(DoH)
        // NO_PROXY makes connections skip any proxy from the system's ProxySelector.
        proxy(Proxy.NO_PROXY)
        return this
    }

    /**
     * Index 0 puts these factories before any the default builder holds. Retrofit uses the first
     * factory that returns a converter or adapter for a type, so these two are tried first for
     * every service.
     */
    private fun Retrofit.Builder.apply(context: Context): Retrofit.Builder {
        converterFactories().add(0, SvcDecryptConverterFactory(context))
        callAdapterFactories().add(0, SvcExWrapperCallAdapterFactory(context))
        return this
    }

    private fun <T> rxRetryableService(
        clazz: Class<T>,
        retry: Int = 3,
        baseUrl: (() -> String?)? = null
    ): T {
        L.i("clazz is $clazz ")
        synchronized(ServiceProvider::class.java) {
            // clazz must be an interface, or newProxyInstance throws IllegalArgumentException.
            // Each proxy gets its own ServiceHandler, and the cast to T is unchecked.
            return java.lang.reflect.Proxy.newProxyInstance(clazz.classLoader, arrayOf(clazz), ServiceHandler(mApplication, clazz, baseUrl, retry)) as T
        }
    }


    /**
     * Adds to the single dispatcher set as the event listener factory on the shared builder.
     * Copies made from that builder keep it too.
     */
    fun addEventListener(listener: IEventListener.Factory) {
        mEventListenerFactoryDispatcher.add(listener)
    }

    /**
     * Removes from that same shared dispatcher. What happens for a listener that was never added
     * depends on the dispatcher.
     */
    fun removeEventListener(listener: IEventListener.Factory) {
        mEventListenerFactoryDispatcher.remove(listener)
    }
}
