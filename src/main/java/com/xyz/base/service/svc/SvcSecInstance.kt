/*
 * Holds one process-wide SvcSec built from the device mac, the sn and a tag. init stores the mac
 * and sn and builds the instance on a background thread. get waits for it, and the svcSecEncrypt
 * extension uses get to encrypt strings.
 */
package com.xyz.base.service.svc

import android.content.Context
import android.os.Build
import com.svc.crypt.SvcSec
import com.xyz.base.app.svc.SvcHelper
import com.xyz.base.utils.BlockingValue
import com.xyz.base.utils.DeviceUtil
import com.xyz.base.utils.L

object SvcSecInstance {
    @Volatile
    private var mMac: String? = null
    @Volatile
    private var mSn: String? = null
    private var mThread: Thread? = null

    private val mBlockingValue by lazy { BlockingValue<SvcSec>() }

    /**
     * Pipe-joined from the checksum, device tag, software and SDK level, and computed only once.
     */
    val tag by lazy {
        "$appChecksum|${SvcHelper.deviceTag}|${SvcHelper.software}|${Build.VERSION.SDK_INT}"
    }

    val appChecksum: String by lazy { SvcHelper.getAppChecksum() }

    /**
     * Missing mac or sn falls back to DeviceUtil. The first call always initializes. A repeat call
     * with the same pair does nothing, and a different pair rebuilds the instance.
     */
    fun init(context: Context, mac: String? = null, sn: String? = null) {
        val deviceMac = mac ?: DeviceUtil.getMac()
        val deviceSn = sn ?: DeviceUtil.getXyzSn(context)
        L.v("SvcSec init >>>>>> mac: $deviceMac, sn: $deviceSn")
        if (mMac == null && mSn == null) {
            doInit(context, deviceMac, deviceSn)
            return
        }
        if (mMac == deviceMac && mSn == deviceSn) {
            L.w("Same mac/sn >>> $mMac, $mSn, do not init")
            return
        }
        doInit(context, deviceMac, deviceSn)
    }

    // Creates the SvcSec on a background thread; a newer init interrupts the previous one.
    private fun doInit(context: Context, mac: String, sn: String) {
        mMac = mac
        mSn = sn
        mThread?.interrupt()
        mThread = Thread {
            L.v("init SvcSec($mac, $sn) start")
            // The old instance is released and cleared before the new one is built, so get callers
            // wait during the rebuild.
            mBlockingValue.get()?.deinit()
            mBlockingValue.set(null)
            val sec = SvcSec(context, mac, sn, tag)
            // Compares with the current fields. If a later init changed them meanwhile, this
            // instance is discarded instead of published.
            if (mac == mMac && sn == mSn) {
                mBlockingValue.offer(sec)
                L.v("init SvcSec($mac, $sn) end")
            } else {
                L.w("init SvcSec($mac, $sn) abort")
                sec.deinit()
            }
        }.apply { start() }
    }

    @Throws(Exception::class)
    fun deinit() {
        mBlockingValue.get()?.deinit()
        mBlockingValue.set(null)
    }

    val sn: String?
        get() = mSn

    // Blocks until the SvcSec instance is available.
    fun get(): SvcSec = mBlockingValue.take()!!
}

@Throws(Exception::class)
fun String.svcSecEncrypt(): String = SvcSecInstance.get().encrypt_requeset(this)
