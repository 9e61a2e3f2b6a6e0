/*
 * Runs app-wide startup when Android creates this content provider. onCreate initialises several
 * service singletons and starts a worker thread that applies any saved retry-host config and then
 * refreshes it from the network. It also subscribes to IP info to give DoH a country code, and
 * installs a predicate that YesApi calls with each throwable. The retry-host config is stored as
 * base64-encoded JSON in filesDir under RETRY_HOST_FILENAME. updateRetryHostsFile writes that
 * file, and loadRetryHostsFile decodes it and pushes each host's list into
 * ChangedHostForRetryInterceptor, so every successful write is followed by a load.
 */
package com.xyz.base.service

import android.content.Context
import com.android.agent.api.AgentServiceHelper
import com.xyz.base.app.DefaultContentProvider
import com.xyz.base.app.rx.io2Main
import com.xyz.base.app.yesapi.ChangedHostForRetryInterceptor
import com.xyz.base.app.yesapi.YesApi
import com.xyz.base.app.yesapi.doh.DoH
import com.xyz.base.service.cncheck.CNRegionPingCheckManager
import com.xyz.base.service.rxcache.RxCacheHolder
import com.xyz.base.service.svc.BadResponseException
import com.xyz.base.service.svc.BlockCheckInterceptor
import com.xyz.base.service.svc.InvalidEncryptedResponseException
import com.xyz.base.service.svc.InvalidNetworkResponseException
import com.xyz.base.service.svc.SvcSecInstance
import com.xyz.base.utils.EncodeUtil
import com.xyz.base.utils.L
import com.xyz.base.utils.kt.jsonFlatten
import com.xyz.base.utils.kt.toJsonArray
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import org.json.JSONArray

class ServiceInitialContentProvider : DefaultContentProvider() {
    override fun onCreate(): Boolean {
        // Without a context nothing is initialised, yet onCreate still returns true.
        // ServiceProvider.init runs before loadAndUpdateRetryHostsFile and getLocateService, which
        // both go through ServiceProvider.
        context?.let { context ->
            SvcSecInstance.init(context)
            CNRegionPingCheckManager.init(context)
            ServiceProvider.init(context)
            RxCacheHolder.init(context)
            // Disk and network work runs on its own thread, so onCreate returns without waiting
            // for it.
            loadAndUpdateRetryHostsFile(context)
            // Errors go to the empty handler and are dropped, which leaves DoH's country code as
            // it was.
            ServiceProvider.getLocateService()
                .ipInfo
                .io2Main()
                .subscribe(
                    { ipInfo ->
                        DoH.setCountryCode(ipInfo.countryCode)
                    },
                    {
                    })

            // The first matching branch wins, so the IOException subclasses named here come before
            // the plain IOException, which returns false.
            with(ChangedHostForRetryInterceptor) { YesApi.setRetryInterceptor { t ->
                L.d("throwable >>> $t")
                // Traced examples: a SocketTimeoutException is an InterruptedIOException and gives
                // true. An UnknownHostException is an IOException subclass not listed above, so it
                // gives false. A non-IO exception such as IllegalStateException falls through to
                // else and gives true.
                when (t) {
                    is InvalidEncryptedResponseException, is
                    InvalidNetworkResponseException, is BadResponseException -> {
                        true
                    }

                    is InterruptedIOException, is
                    BlockCheckInterceptor.BlockCheckException -> {
                        true
                    }

                    is DoH.DOHFailException -> {
                        true
                    }

                    is IOException -> {
                        false
                    }

                    else -> true
                }
            } }

        }

        // Reports successful creation to Android in every case.
        return true
    }

    private fun initAgentService(context: Context) {
        Thread {
            // 启动 agent service
            AgentServiceHelper.startService(context)
        }.start()
    }

    /**
     * 加载和更新 retry hosts 配置文件
     */
    private fun loadAndUpdateRetryHostsFile(context: Context) {
        // Loading first puts any saved host lists in force before the network round trip. The
        // update then overwrites the file and loads again.
        Thread {
            loadRetryHostsFile(context)
            updateRetryHostsFile(context)
        }.start()
    }

    /**
     * 更新 hosts 配置文件
     * 会覆盖本地保存的文件
     */
    private fun updateRetryHostsFile(context: Context, retry: Int = 0) {
        try {
            // blockingFirst holds this worker thread until the first emission. Any failure,
            // including an error from the observable, becomes null through runCatching.
            val retryHostsConfigFromNetwork = ServiceProvider.getProductService()
                .getRetryHostsFileUrl().runCatching {
                    this.blockingFirst().result
                }.onFailure {
                    it.printStackTrace()
                }.getOrNull()
            L.d("Retry hosts config from network >>> $retryHostsConfigFromNetwork")
            if (retryHostsConfigFromNetwork == null) {
                L.d("Exit update")
                // The wait grows linearly: retry 0 waits 60000 ms, retry 1 waits 120000 ms and
                // retry 2 waits 180000 ms. Each empty result recurses with retry + 1.
                val sleepTime = 60000L * (retry + 1)
                L.d("Retry update after ${sleepTime}ms later")
                Thread.sleep(sleepTime)
                updateRetryHostsFile(context, retry + 1)
                return
            }
            L.d("base64 decode >>> ${EncodeUtil.base64Decode(retryHostsConfigFromNetwork).jsonFlatten()}")
            val file = File(context.filesDir, RETRY_HOST_FILENAME)
            // The text is stored still encoded, exactly as received, and replaces any earlier
            // file; decoding happens on each load. writeText uses UTF-8, which matches the UTF-8
            // read in loadRetryHostsFile.
            file.writeText(retryHostsConfigFromNetwork)
            L.d("Write to $file completed, length: ${file.length()}")
            L.d("Reload retry hosts file")
            // Reloading puts the newly written lists into effect without waiting for the next app
            // start.
            loadRetryHostsFile(context)
            L.i("updateRetryHostsFile completed")
        } catch (t: Throwable) {
            // Catching Throwable keeps a failed write or decode from ending the worker thread with
            // an uncaught error. No further retry is scheduled from this path.
            L.e("updateRetryHostsFile err >>> $t")
            t.printStackTrace()
        }
    }

    /**
     * 读取本地的 retryHosts 配置文件
     */
    private fun loadRetryHostsFile(context: Context) {
        try {
            val configFile = File(context.filesDir, RETRY_HOST_FILENAME)
            L.d("Local hosts file >>> $configFile")
            if (!configFile.exists()) {
                L.w("Local retry hosts file not exist, exit load")
                return
            }
            if (configFile.exists()) {
                // A read error is treated like an empty file, so nothing is applied.
                val content = configFile.runCatching {
                    this.readBytes()
                }.getOrDefault(byteArrayOf())
                if (content.isNotEmpty()) {
                    val json = String(content, Charsets.UTF_8).run {
                        EncodeUtil.base64Decode(this)
                    }
                    L.d("local hosts json >>> ${json.jsonFlatten()}")
                    (json.toJsonArray() ?: JSONArray()).apply {
                        for (i in 0 until this.length()) {
                            // A non-object entry makes entry null, and the throw ends the loop;
                            // entries already applied stay in place.
                            val entry = this.optJSONObject(i)
                            val host = entry.optString("host")
                            val retryHosts = entry.optJSONArray("list")
                                ?.toArray<String>()
                                ?.toList()
                                ?: emptyList()
                            // An entry whose list is missing or holds no strings is skipped, and
                            // setRetryHostList is not called for that host.
                            if (retryHosts.isNotEmpty()) {
                                ChangedHostForRetryInterceptor.setRetryHostList(
                                    host,
                                    retryHosts
                                )
                            }
                        }
                    }
                }
            }
            L.i("loadRetryHostsFile completed")
        } catch (t: Throwable) {
            L.e("loadRetryHostsFile err >>> $t")
            t.printStackTrace()
        }
    }

    companion object {
        /**
         * Shared by load and update so that both touch the same file in context.filesDir.
         */
        const val RETRY_HOST_FILENAME = "retry_hosts"
    }


    /**
     * Elements that are not of type T are dropped rather than failing: with T = String, ["a.com",
     * 5] yields ["a.com"]. Reified T is what lets filterIsInstance check the type at run time.
     */
    private inline fun <reified T> JSONArray.toArray(): Array<T> {
        return (0 until length()).map {
            this.opt(it)
        }.filterIsInstance<T>().toTypedArray()
    }
}
