/*
 * Java callers reach both checks through the class IpKt.
 */
@file:JvmName("IpKt")

package com.xyz.base.utils

/**
 * Each octet is 0 to 255, written without a leading zero.
 */
private val IPV4 = Regex("^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$")
private val IPV6 = Regex("^\\[?[0-9a-fA-F]*:[0-9a-fA-F:.]*]?$")

/**
 * True for a literal IPv4 or IPv6 address; it never looks a name up.
 */
fun isIp(ip: String?): Boolean = ip != null && (IPV4.matches(ip) || IPV6.matches(ip))

/**
 * Renamed for Java, where this would clash with isIp(String) above.
 */
@JvmName("isIpExt")
fun String?.isIp(): Boolean = isIp(this)
