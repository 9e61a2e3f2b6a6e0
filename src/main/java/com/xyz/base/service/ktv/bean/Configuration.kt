/*
 * Serializable data class that bundles downloadNum, songBlackList, fileSize and duration as
 * read-only values.
 */
package com.xyz.base.service.ktv.bean

import java.io.Serializable

data class Configuration(val downloadNum: Int, val songBlackList: List<Int>, val fileSize: Long, val duration: Long):Serializable{

}
