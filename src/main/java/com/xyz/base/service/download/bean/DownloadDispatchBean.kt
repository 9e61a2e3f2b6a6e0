/*
 * Holds the dispatch response: a file URL with its size and MD5, candidate domains and hosts, and
 * an expireTime value, mapped from JSON keys via Gson annotations.
 */
package com.xyz.base.service.download.bean

import com.google.gson.annotations.SerializedName
import com.xyz.base.utils.support.Bean

data class DownloadDispatchBean(
    @SerializedName("expireTime")
    val expireTime: Int,
    @SerializedName("domain")
    val domain: List<DomainBean>,
    @SerializedName("hosts")
    val hosts: List<HostBean>,
    @SerializedName("fileUrl")
    val fileUrl: String,
    @SerializedName("fileSize")
    val fileSize: Int,
    @SerializedName("fileMd5")
    val fileMd5: String
) : Bean
