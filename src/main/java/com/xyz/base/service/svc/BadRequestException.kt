/*
 * Wraps a failed service request in an exception whose message is rebuilt on every read from a
 * business code, three live network-state flags, an abbreviation of the root cause's class name
 * and a localized reason chosen by the root cause's type. The secondary constructor turns a
 * BuzCodeType into the code through a string resource. Both printStackTrace overloads print only
 * when L.isEnable is set, and they print the root cause's trace in place of this exception's own.
 */
package com.xyz.base.service.svc

import android.content.Context
import android.os.Build
import android.system.ErrnoException
import android.system.OsConstants
import com.xyz.base.app.yesapi.HttpException
import com.xyz.base.service.R
import com.xyz.base.service.cncheck.CNRegionPingCheckManager
import com.xyz.base.utils.L
import com.xyz.base.utils.NetworkUtils
import com.xyz.base.utils.kt.rootCause
import java.io.IOException
import java.io.PrintStream
import java.io.PrintWriter

open class BadRequestException(
    private val context: Context,
    buzCode: String?,
    cause: Throwable?
) : RuntimeException(cause) {
    constructor(
        context: Context,
        buzCodeType: BuzCodeType?,
        cause: Throwable?
    ) : this(context, buzCodeByType(context, buzCodeType), cause)

    val buzCode = buzCode ?: "UN00"

    override val message: String
        get() {
            // When no root cause is found, this exception itself is classified, which lands in the
            // else branch.
            val rootCause = (this as Throwable).rootCause ?: this
            // Branches are tested top to bottom, so the first matching type decides the text.
            val msg = when (rootCause) {
                is BadResponseException -> "${context.resources.getString(R.string.svc_request_fail)}(${rootCause.retCode})"
                is HttpException -> "${context.resources.getString(R.string.svc_request_fail)}(H${rootCause.code()})"
                is IOException ->
                    context.resources.getString(R.string.svc_network_connection_fail)
                else -> {
                    // ErrnoException exists only from API 21, so older devices get the plain text.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && rootCause is ErrnoException) {
                        "${context.resources.getString(R.string.svc_an_error_occurred)}(${OsConstants.errnoName(rootCause.errno)})"
                    } else {
                        context.resources.getString(R.string.svc_an_error_occurred)
                    }
                }
            }

            // Each flag is 1 or 0. They are joined in the order proxy, VPN, CN.
            val vpnOpened = if (NetworkUtils.isVPNOpened(context)) 1 else 0
            val proxyEnabled = if (NetworkUtils.isProxyEnabled(context)) 1 else 0
            val isInCN = if (CNRegionPingCheckManager.isInCNRegion(context)) 1 else 0

            // Keeps only the characters that are not lowercase. For example, with buzCode "UN00",
            // proxy off, VPN on, in CN and a SocketTimeoutException, the result is
            // "[UN00-011-STE]" plus the reason.
            val throwableBuz = rootCause.javaClass.simpleName.filter { !it.isLowerCase() }
            return "[$buzCode-$proxyEnabled$vpnOpened$isInCN-$throwableBuz]$msg"
        }

    /**
     * With logging disabled nothing at all is written.
     */
    override fun printStackTrace(s: PrintWriter) {
        if (L.isEnable) {
            s.println("==============================================================================================================")
            s.println("BadRequestException: $message, rootCause ↴")
            this.rootCause?.printStackTrace(s)
            s.println("==============================================================================================================")
        }
    }

    override fun printStackTrace(s: PrintStream) {
        if (L.isEnable) {
            s.println("==============================================================================================================")
            s.println("BadRequestException: $message, rootCause ↴")
            this.rootCause?.printStackTrace(s)
            s.println("==============================================================================================================")
        }
    }

    companion object {
        /**
         * A null type falls back to UNKNOWN, and its value is used as a string resource id.
         */
        fun buzCodeByType(context: Context, type: BuzCodeType?): String {
            val id = (type ?: BuzCodeType.UNKNOWN).value
            return context.getString(id)
        }
    }
}
