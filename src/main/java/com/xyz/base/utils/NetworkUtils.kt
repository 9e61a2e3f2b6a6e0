/*
 * Answers connectivity questions from one singleton: whether an active network exists, whether a
 * VPN or proxy is set, whether a fixed HTTPS host can be reached, and how much data the device has
 * received. getTotalRxBytes reads received traffic in KB. getCurrentInternetSpeed builds on it and
 * keeps the previous reading and its time in the object's fields, so its results depend on how
 * often and in what order it is called anywhere in the process.
 */
package com.xyz.base.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.TrafficStats
import android.os.Build
import com.xyz.base.utils.kt.isNotNull
import java.net.NetworkInterface
import java.net.URL
import java.util.Collections

object NetworkUtils {
    private const val TAG = "NetworkUtils"
    
    /**
     * Any exception thrown while reading the active network is caught by runCatching, and the
     * result then stays false.
     */
    fun isNetworkAvailable(context: Context): Boolean {
        var result = false
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        runCatching {
            if(connectivityManager.activeNetworkInfo != null) {
                val networkInfo = connectivityManager.activeNetworkInfo
                result = networkInfo != null && networkInfo.isAvailable
            }
        }
        return result
    }

    /**
     * 获取设备启动到现在接收的总流量(KB)
     */
    fun getTotalRxBytes(context: Context): Long {
        // 当前 UID 的流量统计不受支持时返回 0
        val uid = android.os.Process.myUid()
        // Only the support check uses this app's UID; the value returned is the device-wide total
        // divided by 1024 with integer truncation, so 1500 bytes received yields 1.
        return if (TrafficStats.getUidRxBytes(uid) == TrafficStats.UNSUPPORTED.toLong()) {
            0
        } else TrafficStats.getTotalRxBytes() / 1024
    }

    private var sLastTimeMillis = -1L
    private var sLastTotalRxBytes = -1L
    /**
     * The first call only records a baseline and returns 0. Later calls return bytes received per
     * millisecond since the previous call: for example, 50 KB over 1000 ms gives 50*1024/1000 =
     * 51.
     */
    fun getCurrentInternetSpeed(context: Context): Long {
        if (sLastTimeMillis < 0 || sLastTotalRxBytes < 0) {
            sLastTimeMillis = System.currentTimeMillis()
            sLastTotalRxBytes = getTotalRxBytes(context)
            return 0
        }
        val currentTimeMillis = System.currentTimeMillis()
        val currentInternetSpeed =
            ((getTotalRxBytes(context) - sLastTotalRxBytes) * 1024f * 1f / (currentTimeMillis - sLastTimeMillis)).toLong()
        // The baseline is refreshed after each measurement, so the next call measures only the
        // interval since this one.
        sLastTimeMillis = System.currentTimeMillis()
        sLastTotalRxBytes = getTotalRxBytes(context)
        return currentInternetSpeed
    }

    /**
     * Performs network I/O on the calling thread, waiting up to 5 seconds for each timeout.
     * Success means only that connect() did not throw.
     */
    fun canConnectGoogle(): Boolean {
        val url = URL("https://www.google.com")
        return runCatching {
            val connection = url.openConnection()
            connection.connectTimeout = 5_000
            connection.readTimeout = 5_000
            L.v("Start network connectivity test >>> $url")
            connection.connect()
        }.onFailure { throwable ->
            L.wtf("Network connectivity test err >>> $throwable")
        }.isSuccess
    }

    /**
     * You can use the ConnectivityManager API to detect whether a VPN network is in use.
     * This API is available on Android 6.0 (API level 23) and higher levels.
     * To detect a VPN, check for the TRANSPORT_VPN transport type from ConnectivityManager.NetworkCapabilities.
     * Otherwise, a network interface named like tun/tap/ppp/pptp is treated as a VPN.
     */
    fun isVPNOpened(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
                ?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        ) true
        else {
            val networkInterfaceList = NetworkInterface.getNetworkInterfaces()
            networkInterfaceList?.let {
                // A name counts if it starts with tun or tap followed by a digit from 1 to 9, so
                // tun1 matches but tun0 does not. Any name containing ppp also counts, such as
                // ppp0.
                Collections.list(it).firstOrNull { ni ->
                    ni.run {
                        val niName = name
                        val isVpnNetwork = "^tun[1-9]".toRegex().containsMatchIn(niName) ||
                                "^tap[1-9]".toRegex().containsMatchIn(niName) ||
                                niName.contains("ppp") ||
                                niName.contains("pptp")
                        isVpnNetwork
                    }
                }
            }.isNotNull()
        }
    }

    fun isProxyEnabled(context: Context): Boolean {
        // From API 23 the ConnectivityManager default proxy is checked; earlier versions fall back
        // to the http.proxyHost system property.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            connectivityManager.defaultProxy != null
        } else {
            //目前只在低于M版本有效
            System.getProperty("http.proxyHost") != null
        }
    }
}
