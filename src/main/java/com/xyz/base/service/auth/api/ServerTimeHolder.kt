/*
 * Keeps the last server time together with the monotonic clock reading taken when it arrived.
 * Later calls estimate the current server time by adding the time elapsed since then.
 * isVodUrlExpired uses that estimate, in seconds, to decide whether a VOD url's token window has
 * passed.
 */
package com.xyz.base.service.auth.api

import android.net.Uri
import android.os.SystemClock
import com.xyz.base.utils.L

object ServerTimeHolder {
    /**
     * Null until updateServerTime is first called, and both getters return null until then.
     */
    private var mServerTime: Long? = null
    private var mSystemElapsedRealtime = SystemClock.elapsedRealtime()

    fun updateServerTime(serverTime: Long) {
        val now = SystemClock.elapsedRealtime()
        mServerTime = serverTime
        mSystemElapsedRealtime = SystemClock.elapsedRealtime()
    }

    fun getServerTimeMillis(): Long? {
        return mServerTime?.let {
            // Adds the elapsed time since the update, so wall-clock changes do not shift the
            // estimate.
            it + (SystemClock.elapsedRealtime() - mSystemElapsedRealtime)
        }
    }

    fun getServerTimeSec(): Long? {
        return getServerTimeMillis()?.div(1000)
    }

    /**
     * 判断点播链接是否失效
     * @param url 链接地址(参数没有加密)
     * @param expiredTime 设置的有效期
     */
    fun isVodUrlExpired(url: String, expiredTime: Long = 43200L): Boolean {
        //有效期上限12小时
        val expiredTime = expiredTime.coerceAtMost(43200L)

        L.d("isVodUrlExpired >>> expiredTime: $expiredTime, url: $url")

        //没有拿到服务器时间时使用本地时间
        val l = getServerTimeSec() ?: (System.currentTimeMillis() / 1000)
        L.d("isVodUrlExpired >>> l: $l")

        // A url with no token parameter is treated as not expired.
        val token = Uri.parse(url)?.getQueryParameter("token") ?: return false
        val tokens = token.split("~")
        // The token splits on ~ into key=value entries; entries without exactly one = or with a
        // non-numeric value are dropped.
        val signs = tokens.map { it.split("=") }.filter { it.size == 2 }
        val pairs = signs.mapNotNull {
            val l = it[1].toLongOrNull() ?: return@mapNotNull null
            it[0] to l
        }.toMap()

        //默认没有开始时间，就是1970-01-01 08:00:00
        val start = pairs["st"] ?: 0

        val exp = pairs["exp"] ?: 0

        //播放长度上限12H
        val end = (start + expiredTime).coerceAtMost(exp).coerceAtLeast(start)

        L.d("isVodUrlExpired >>> st: $start, exp: $exp, end: $end")

        val range = start until end
        // range.last is end-1, so with end 43300 any time from 43299 on counts as expired; when
        // end equals start the range is empty and last is start-1.
        if (l >= range.last) {
            return true
        }

        return false
    }
}
