package com.xyz.base.service.device.api

import com.xyz.base.app.svc.SvcHelper
import com.xyz.base.service.svc.BuzCodeType
import com.xyz.base.service.svc.DecryptType
import com.xyz.base.service.svc.RESULT
import com.xyz.base.service.svc.RequestConfig
import com.xyz.base.utils.DeviceUtil
import io.reactivex.Flowable
import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.Query
import java.util.Locale

/**
 * 设备相关网络接口
 */
interface DeviceService {

    /**
     * 设备登录
     *
     * [mac] mac地址
     * [bdmac] 蓝牙mac地址
     * [sn] sn，打卡盒ID
     * [manuid] 厂商id
     * [model] 设备型号
     * [hwv] 硬件版本
     * [swv] 软件版本
     * [sn1] sn
     * [userType] 0：非会员，2：游客，4：游客（其他），6：管理员
     */
    @RequestConfig(buzCodeType = BuzCodeType.DEVICE_LOGIN)
    @GET("/api/aaa/auth/dlogin")
    fun deviceLogin(
        @Query("mac") mac: String = DeviceUtil.getMac().replace(":", "", true).uppercase(Locale.getDefault()),
        @Query("sn") sn1: String = DeviceUtil.getXyzSn(),
        @Query("swv") swv: String = SvcHelper.software,
        @Query("acode") acode: String = SvcHelper.areaCode,
        @Query("manuid") manuid: String = SvcHelper.manufacturer,
        @Query("modutype") model: String = SvcHelper.model,
        @Query("hwv") hwv: String = SvcHelper.hardware,
        @Query("userType") userType: Int = 0,
        @Query("sn1") sn2: String = DeviceUtil.getSerial(),
        @Query("bdmac") bdmac: String = ""
    ): Flowable<ResponseBody>


    /**
     * 获取指定包名应用的所有最新版本CR名称，如果传空，则返回所有集合
     * [mac] 设备当前MAC地址
     * [code] 需要查找的包名集合，多个包名以英文逗号”,”分割
     */
    @RequestConfig(buzCodeType = BuzCodeType.GET_AUTH_CR_PACKAGES)
    @GET("/api/pro/package/getCrName")
    fun getAuthCrPackages(
        @Query("mac") mac: String = DeviceUtil.getMac().replace(":", "", true).uppercase(Locale.getDefault()),
        @Query("code") code: String? = null,
    ): Flowable<RESULT<String>>

    /**
     * 获取所有授权的应用包名集合
     * [mac] 设备当前MAC地址
     */
    @RequestConfig(buzCodeType = BuzCodeType.GET_AUTH_PACKAGES)
    @GET("/api/pro/package/getName")
    fun getAuthPackages(
        @Query("mac") mac: String = DeviceUtil.getMac().replace(":", "", true).uppercase(Locale.getDefault())
    ): Flowable<RESULT<String>>

    /**
     * 获取所有授权的应用包名集合
     * [mac] 设备当前MAC地址
     * [tag] 1：获取爬虫服务授权包名；其他值：不作限制
     */
    @RequestConfig(buzCodeType = BuzCodeType.GET_REAL_AUTH_PACKAGES, decryptType = DecryptType.COMMON)
    @GET("/api/pro/package/getPackageName")
    fun getRealAuthPackage(
        @Query("mac") mac: String = DeviceUtil.getMac().replace(":", "", true).uppercase(Locale.getDefault()),
        @Query("tag") tag: Int = 1
    ): Flowable<RESULT<String>>

}
