/*
 * An OkHttp interceptor that lets a request through or fails it with a BlockCheckException
 * subtype, based on VPN state and region. It first tries three bypasses in order: a request
 * header, a system property derived from the install time, and a file on a mounted USB volume
 * named after the signing-signature digest. Otherwise, a VPN with a non-CN IP proceeds, and other
 * cases ask the auth service's releaseCN. Its verdict is cached for all instances in the companion
 * under a class-wide lock. The companion also keeps the USB receiver, registered on first use, and
 * the signature digest.
 */
package com.xyz.base.service.svc

import android.content.BroadcastReceiver
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import com.android.agent.api.AgentServiceHelper
import com.android.agent.api.ipinfo.IpInfo
import com.xyz.base.app.yesapi.doh.DoH
import com.xyz.base.service.ServiceProvider
import com.xyz.base.service.cncheck.CNRegionPingCheckManager
import com.xyz.base.utils.AndroidUtil
import com.xyz.base.utils.EncodeUtil
import com.xyz.base.utils.L
import com.xyz.base.utils.NetworkUtils
import com.xyz.base.utils.PackageUtils
import com.xyz.base.utils.SysPropUtil
import com.xyz.base.utils.TimeElapsedValue
import com.xyz.base.utils.kt.rootCause
import java.io.File
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

class BlockCheckInterceptor(private val context: Context) : Interceptor {
    companion object {
        /**
         * The last definite release verdict together with its age. It is shared by every instance
         * and read and written only under the class lock in isBlockRelease.
         */
        private var mReleaseCN: TimeElapsedValue<Boolean>? = null
        private var mUsbReceiver: UsbReceiver? = null
        private var mMd5Signature: String? = null

        const val IGNORE_CHECK_HEADER_K = "xyz-force-coche"
        const val IGNORE_CHECK_HEADER_V = "1800"
        /**
         * Header name and value joined in "name:value" form as one header line.
         */
        const val IGNORE_BLOCK_CHECK = "$IGNORE_CHECK_HEADER_K:$IGNORE_CHECK_HEADER_V"

        const val Chars = "abcdefghijklmnopqrstuvwxyz"
        const val Numbers = "0123456789"
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        // Only this exact value skips every check.
        if (chain.request().header(IGNORE_CHECK_HEADER_K) == IGNORE_CHECK_HEADER_V) {
            L.i("Ignore block check for ${chain.request()}")
            return process(chain)
        }

        @Suppress("DEPRECATION")
        val packageInfo: PackageInfo = context.packageManager.getPackageInfo(
            context.packageName,
            PackageManager.GET_META_DATA
        )
        // The digest is split into 16-character chunks. The first chunk becomes the property-name
        // suffix and the last is the expected value, so setting "sys.<first16>" to "<last16>"
        // bypasses the check.
        val md5 = EncodeUtil.md5Encode32(packageInfo.firstInstallTime.toString())
        val kv = md5.chunked(16)
        val k = kv.first()
        val v = kv.last()
        L.d("Invoke \"setprop sys.${k} ${v}\" to ignore vpn check")
        if (SysPropUtil.get("sys.${k}", "") == v) {
            L.i("Ignore vpn check")
            return process(chain)
        }

        // 缓存下来
        val usbReceiver =
            (mUsbReceiver ?: UsbReceiver(context).also { it.register(context) }.also {
                mUsbReceiver = it
            })

        // Paths come from the mount snapshot taken at construction plus later mount broadcasts.
        val usbPath = usbReceiver.getUsbPath()
        L.d("usb paths >>> ${usbPath.joinToString()}")
        // The digest is computed once and reused by later calls.
        if (mMd5Signature == null) {
            mMd5Signature = EncodeUtil.md5Encode32(
                PackageUtils.getPackageSignature(context, context.packageName)
            )
        }
        L.d("md5Signature >>> $mMd5Signature")
        // Any file whose name without extension equals the digest, such as "<digest>.txt",
        // bypasses the check. Paths that are not directories, or whose listing is null or empty,
        // are skipped.
        for (path in usbPath) {
            val dir = File(path)
            if (!dir.isDirectory) {
                continue
            }
            val files = dir.listFiles()
            if (files == null || files.isEmpty()) {
                continue
            }
            val file = files.find { it.nameWithoutExtension == mMd5Signature }
            L.d("file for ignore >>> $file")
            if (file != null) {
                L.i("Ignore vpn check")
                return process(chain)
            }
        }

        val vpnOpened = NetworkUtils.isVPNOpened(context)
        L.d("vpnOpened >>> $vpnOpened")
        if (vpnOpened) {
            // With a VPN on, a failed IP lookup blocks the request outright.
            val ipInfo = AgentServiceHelper.getIpInfoSync(context)

            L.d("IpInfo >>> $ipInfo")

            if (ipInfo == null) {
                throw BlockVpnException()
            }

            // Only an explicit non-CN country code proceeds. A null code falls through to the
            // release check.
            if (ipInfo.countryCode?.equals("cn", true) == false) {
                return process(chain)
            }

            // A true verdict proceeds and false blocks. Null means no verdict has ever been cached
            // and the latest request gave no server answer.
            when (isBlockRelease(ipInfo, true)) {
                true -> {
                    return process(chain)
                }
                false -> {
                    // Here the code is either CN or null, and null is reported as a VPN block.
                    if (ipInfo.countryCode?.equals("cn", true) == true) {
                        throw BlockCNException()
                    } else {
                        throw BlockVpnException()
                    }
                }
                else -> {
                    throw BlockUnknownReleaseException()
                }
            }
        } else {
            // Without a VPN the ping-based region check decides. Here ipInfo may be null and is
            // passed as it is.
            val isInCN = CNRegionPingCheckManager.isInCNRegion(context)
            L.d("isInCN >>> $isInCN")
            if (isInCN) {
                val ipInfo = AgentServiceHelper.getIpInfoSync(context)
                when (isBlockRelease(ipInfo, false)) {
                    true -> {
                        return process(chain)
                    }
                    false -> {
                        throw BlockCNException()
                    }
                    else -> {
                        throw BlockUnknownReleaseException()
                    }
                }
            } else {
                return process(chain)
            }
        }
    }

    private fun process(chain: Interceptor.Chain): Response {
        // Forwards the original request unchanged.
        return chain.proceed(chain.request())
    }

    private fun toParams(ipInfo: IpInfo): CnReleaseRequestParams {
        // Null fields become empty strings.
        return CnReleaseRequestParams(ipInfo.ip ?: "", ipInfo.countryCode ?: "")
    }

    /**
     * Returns the cached verdict, refreshing it first if needed. True means released and false
     * means the server refused, while null means no verdict exists yet. The whole read-and-refresh
     * runs under the class lock, so concurrent requests do not issue parallel releaseCN calls.
     */
    private fun isBlockRelease(ipInfo: IpInfo?, vpn: Boolean): Boolean? {
        val value: Boolean?
        synchronized(BlockCheckInterceptor::class.java) {

            // 更新 countryCode
            ipInfo?.countryCode?.let {
                // Runs on every call, even when the cached verdict is reused, so DoH always gets
                // the latest country code in uppercase.
                DoH.setCountryCode(it.uppercase())
            }

            // The verdict is refetched when none exists or once its elapsedTime reaches 600000 (10
            // × 60 × 1000).
            if (mReleaseCN == null || mReleaseCN!!.elapsedTime >= 10 * 60 * 1000L) {

                L.d("release cn request params >>> ${ipInfo}, ${vpn}")

                // Any emitted value counts as released, and its content is ignored.
                val released = runCatching {
                    ServiceProvider.getAuthService().releaseCN(
                        ipInfo?.ip ?: "unknown",
                        ipInfo?.countryCode ?: "unknown",
                        vpn
                    ).blockingFirst()
                }.map {
                    return@map true
                }.getOrElse {
                    it.printStackTrace()
                    @Suppress("LiftReturnOrAssignment")
                    if (it is BadRequestException) {
                        val cause = it.rootCause
                        if (cause is BadResponseException) {
                            return@getOrElse false
                        } else {
                            // 网络异常 不清除
                            return@getOrElse null
                        }
                    } else {
                        // 不清除
                        return@getOrElse null
                    }
                }
                // Only definite verdicts are cached. After a failure the previous verdict stays
                // and is returned, even if it is older than the refresh interval.
                if (released != null) {
                    mReleaseCN = TimeElapsedValue(released)
                }
            }
            value = mReleaseCN?.value
        }

        L.d("isRelease >>> ${mReleaseCN}")

        return value
    }

    /**
     * These subclass IOException, so BadRequestException reports them as a network connection
     * failure with a class tag such as "BVE".
     */
    open class BlockCheckException : IOException()
    class BlockVpnException : BlockCheckException()
    class BlockUnknownReleaseException : BlockCheckException()
    class BlockCNException : BlockCheckException()

    /**
     * Tracks mounted USB paths, starting from a snapshot and updated by mount and unmount
     * broadcasts. Both methods are synchronized on the receiver.
     */
    private class UsbReceiver(context: Context) : BroadcastReceiver() {
        private var mInitialPath: MutableList<String> =
            AndroidUtil.getMountedUsbPath(context).toMutableList()
        private val mPath: MutableSet<String> = mutableSetOf()

        @Synchronized
        fun getUsbPath(): List<String> {
            // Builds a new list under the lock, so callers can iterate while broadcasts arrive.
            return (mPath.toList() + mInitialPath)
        }

        @Synchronized
        override fun onReceive(context: Context?, intent: Intent?) {
            L.d("On UsbReceiver receive >>> ${intent?.action}")
            if (intent == null || context == null) {
                return
            }
            val path: String = intent.data?.path ?: return
            L.d("path >>> $path")
            // From the first broadcast for a path onward, only mPath tracks it. For example,
            // unmounting a path from the initial snapshot drops it completely.
            mInitialPath.removeAll { it == path }
            when (intent.action) {
                Intent.ACTION_MEDIA_MOUNTED -> mPath.add(path)
                Intent.ACTION_MEDIA_UNMOUNTED -> mPath.remove(path)
            }
            L.d("getUsbPath >>> ${getUsbPath()}")
        }

        fun register(context: Context) {
            // Unregistering first keeps repeated register calls from registering twice. The error
            // thrown when the receiver is not registered is swallowed by runCatching.
            unregister(context)
            context.registerReceiver(this, IntentFilter().also {
                it.addAction(Intent.ACTION_MEDIA_MOUNTED)
                it.addAction(Intent.ACTION_MEDIA_UNMOUNTED)
                // Media broadcasts carry file URIs, so without this scheme the filter would match
                // none of them.
                it.addDataScheme(ContentResolver.SCHEME_FILE)
            })
        }

        fun unregister(context: Context) {
            runCatching {
                context.unregisterReceiver(this)
            }
        }
    }

    private data class CnReleaseRequestParams(val ip: String, val country: String)
}
