/*
 * Exposes device identity queries (names, MAC, serials, model ids, SIM and screen checks) through
 * one singleton that forwards every call to a replaceable IDeviceUtil. The default delegate is
 * DeviceUtilImpl. setImpl swaps the delegate for all later calls, so it has to run before anything
 * reads an identifier. Only cpuInfo bypasses the delegate and reads CpuInfoReader directly.
 */
package com.xyz.base.utils

import android.content.Context

@Suppress("unused")
object DeviceUtil {
    /**
     * Mutable so that setImpl can replace it; every forwarding method reads it at call time.
     */
    private var impl: IDeviceUtil = DeviceUtilImpl()

    fun setImpl(impl: IDeviceUtil) {
        this.impl = impl
    }

    fun getDisplayName(): String = impl.getDisplayName()

    fun getMac(): String = impl.getMac()

    fun getSerial(): String = impl.getSerial()

    fun getLogicSn(): String = impl.getLogicSn()

    fun getCpuSn(): String = impl.getCpuSn()

    /** The whole text of cpuinfo. */
    val cpuInfo: String
        get() = CpuInfoReader.getCpuInfo()

    fun getComplexModel(context: Context): String = impl.getComplexModel(context)

    fun getModelId(context: Context): String = impl.getModelId(context)

    fun getUDID(context: Context): String = impl.getUDID(context)

    /**
     * A null context sends DeviceUtilImpl down the CPU-serial branch alone.
     */
    fun getXyzSn(context: Context? = null): String = impl.getXyzSn(context)

    fun isNonPhone(context: Context): Boolean = impl.isNonPhone(context)

    fun isHasSimCard(context: Context): Boolean = impl.isHasSimCard(context)

    interface IDeviceUtil {
        /**
         * e.g : HUAWEI_HUAWEI_Che1-CL20
         * */
        fun getDisplayName(): String

        fun getMac(): String
        fun getSerial(): String

        fun getLogicSn(): String

        fun getCpuSn(): String

        /**
         * e.g: Xiaomi_mido_Redmi Note 4_mido_mido
         * */
        fun getComplexModel(context: Context): String

        fun getModelId(context: Context): String

        /**
         * e.g: 17cdb4b48189a9e1
         * */
        fun getUDID(context: Context): String

        fun getXyzSn(context: Context? = null): String
        fun isNonPhone(context: Context): Boolean
        fun isHasSimCard(context: Context): Boolean
    }
}
