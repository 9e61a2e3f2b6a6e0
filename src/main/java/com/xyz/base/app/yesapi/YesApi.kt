/*
 * Builds Retrofit service proxies for a base URL, caching one YesApi per URL under a 16-character
 * MD5 key. Each service class is bound to a pair of Retrofit and OkHttp builders. The pair comes
 * from register(), or else from the global defaults at the class's first get(). Because of that
 * binding, init() must run before the first get() of a class for its builders to apply. The
 * default client resolves names through DoH, trusts the platform certificates, bypasses proxies,
 * and runs calls on one shared thread pool.
 */
package com.xyz.base.app.yesapi

import com.xyz.base.app.yesapi.doh.DoH
import com.xyz.base.utils.EncodeUtil
import com.xyz.base.utils.L
import java.net.Proxy
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.simplexml.SimpleXmlConverterFactory

class YesApi private constructor(private val baseUrl: String) {

    /**
     * Companion state is shared by every YesApi instance and every service class.
     */
    companion object {
        // Must be initialized before the default builders below, which use it.
        private val mGlobalOkhttpExecutorService: ExecutorService = Executors.newCachedThreadPool(object : ThreadFactory {
            // The counter is only touched inside the synchronized newThread, so concurrent thread
            // creation still yields distinct names: the first thread is "okhttp-0" and logs num 1.
            private var num = 0

            @Synchronized
            override fun newThread(r: Runnable?): Thread {
                val thread = Thread(r)
                thread.name = "okhttp-${num++}"

                L.d("create thread for okhttp >>> name: ${thread.name}, id: ${thread.id}, num: $num")
                return thread
            }
        })

        /**
         * The same base URL always maps to the same key, so with() hands back the same instance on
         * repeated calls.
         */
        private val apiMap = ConcurrentHashMap<String, YesApi>()
        /**
         * Once a class has an entry here, createService keeps using that pair, even if init()
         * later swaps the globals.
         */
        private val retrofitMap = ConcurrentHashMap<Class<*>, Pair<Retrofit.Builder, OkHttpClient.Builder>>()

        private var retrofitBuilder: Retrofit.Builder = newDefaultRetrofitBuilder()
        private var okHttpClientBuilder: OkHttpClient.Builder = newDefaultOkHttpClientBuilder()

        /**
         * Default arguments create fresh builders, so a bare init() restores the defaults for
         * classes not yet bound.
         */
        @JvmStatic
        fun init(
            retrofitBuilder: Retrofit.Builder = newDefaultRetrofitBuilder(),
            okHttpClientBuilder: OkHttpClient.Builder = newDefaultOkHttpClientBuilder()
        ) {
            YesApi.retrofitBuilder = retrofitBuilder
            YesApi.okHttpClientBuilder = okHttpClientBuilder
        }

        /**
         * Overwrites any pair already stored, including one that createService bound from the
         * globals.
         */
        @JvmStatic
        fun register(serviceClass: Class<*>, retrofit: Retrofit.Builder, builder: OkHttpClient.Builder) {
            retrofitMap[serviceClass] = retrofit to builder
        }

        @JvmStatic
        fun with(baseUrl: String) = apiMap.getOrPut(EncodeUtil.md5Encode16(baseUrl)) { YesApi(baseUrl) }

        /**
         * Unknown classes are a no-op. Otherwise the registered Retrofit builder gets a freshly
         * built client from its paired OkHttp builder.
         */
        fun reset(clazz: Class<*>) {
            retrofitMap[clazz]?.let { (retrofit, builder) ->
                L.v("Reset YesApi($retrofit - $builder) for $clazz.")
                retrofit.client(builder.build())
            }
        }

        @Deprecated(
            "",
            ReplaceWith(
                "newDefaultOkHttpClientBuilder()",
                "com.xyz.base.app.yesapi.YesApi.Companion.newDefaultOkHttpClientBuilder"
            )
        )
        val DEFAULT_OKHTTPCLIENT_BUILDER
            get() = newDefaultOkHttpClientBuilder()

        @Deprecated(
            "",
            ReplaceWith(
                "newDefaultRetrofitBuilder()",
                "com.xyz.base.app.yesapi.YesApi.Companion.newDefaultRetrofitBuilder"
            )
        )
        val DEFAULT_RETROFIT_BUILDER
            get() = newDefaultRetrofitBuilder()

        /**
         * Passing a null KeyStore makes the factory use the platform's default trust store.
         * first() throws if no X509 manager is offered.
         */
        private fun platformTrustManager(): X509TrustManager {
            val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            factory.init(null as KeyStore?)
            return factory.trustManagers.filterIsInstance<X509TrustManager>().first()
        }

        /**
         * Every call returns a new builder, but all of them hand their Dispatcher the same cached
         * executor, so threads are pooled across clients. Application interceptors run in the
         * order added.
         */
        fun newDefaultOkHttpClientBuilder(): OkHttpClient.Builder {
            val trustManager = platformTrustManager()
            return OkHttpClient.Builder()
                .dns(DoH)
                .sslSocketFactory(SSLSocketFactoryCompat(trustManager), trustManager)
                .followSslRedirects(true)
                .followRedirects(true)
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .addInterceptor(UserAgentInterceptor())
                .addInterceptor(HttpRetCodeCheckInterceptor())
                .addInterceptor(ChangedHostForRetryInterceptor())
                .addNetworkInterceptor(NoGzipInterceptor())
                .addInterceptor(LogInterceptor())
                .proxy(Proxy.NO_PROXY)
                .proxySelector(SelectNoProxy)
                .retryOnConnectionFailure(true)
                .dispatcher(Dispatcher(mGlobalOkhttpExecutorService))
        }

        /**
         * Retrofit asks converter factories in order, so Gson is tried before SimpleXml.
         */
        fun newDefaultRetrofitBuilder(): Retrofit.Builder {
            return Retrofit.Builder()
                .client(newDefaultOkHttpClientBuilder().build())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(NullableConverterFactory(GsonConverterFactory.create()))
                .addConverterFactory(NullableConverterFactory(SimpleXmlConverterFactory.create()))
        }
    }

    /**
     * Nothing is cached here: each call builds a new client, a new Retrofit and a new service
     * proxy.
     */
    fun <SERVICE> get(serviceClass: Class<SERVICE>): SERVICE {
        return createService(baseUrl, serviceClass)
    }

    private fun <SERVICE> createService(
        baseUrl: String, serviceClass: Class<SERVICE>
    ): SERVICE {
        // The stored pair holds the builder objects current at this moment, not copies, so every
        // unregistered class bound to the same globals shares them.
        val defaultBuilder = retrofitMap[serviceClass] ?: (retrofitBuilder to okHttpClientBuilder).apply {
            retrofitMap[serviceClass] = this
        }

        // baseUrl() and client() change the shared builder, so the build() that follows holds its
        // lock. The client is the one of the OkHttp builder registered with it.
        val retrofit = synchronized(defaultBuilder.first) {
            // For a class bound to the defaults, this builds a new client from the global OkHttp
            // builder, points the shared Retrofit builder at this instance's URL, then builds.
            defaultBuilder.first.client(defaultBuilder.second.build()).baseUrl(baseUrl).build()
        }

        return retrofit.create(serviceClass)
    }
}
