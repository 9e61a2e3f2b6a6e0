/*
 * Declares per-call network callbacks, each keyed by an okhttp3 Call. They cover call start and
 * end, DNS lookup, connecting and TLS, connection acquire and release, request and response
 * headers and bodies, and failures. A nested Factory builds a listener for a given Call.
 * EventLogListener in this package implements every callback.
 */
package com.xyz.base.app.yesapi

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import okhttp3.Call
import okhttp3.Connection
import okhttp3.Handshake
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response

/**
 * 事件接口
 */
interface IEventListener {
    fun callStart(call: Call)
    fun dnsStart(call: Call, domainName: String)
    fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>)
    fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy)
    fun secureConnectStart(call: Call)
    /**
     * The handshake here, and protocol in the two connect callbacks below, are nullable, so
     * implementers must accept null.
     */
    fun secureConnectEnd(call: Call, handshake: Handshake?)
    fun connectEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?)
    fun connectFailed(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?, ioe: IOException)
    fun connectionAcquired(call: Call, connection: Connection)
    fun connectionReleased(call: Call, connection: Connection)
    fun requestHeadersStart(call: Call)
    fun requestHeadersEnd(call: Call, request: Request)
    fun requestBodyStart(call: Call)
    fun requestBodyEnd(call: Call, byteCount: Long)
    fun requestFailed(call: Call, ioe: IOException)
    fun responseHeadersStart(call: Call)
    fun responseHeadersEnd(call: Call, response: Response)
    fun responseBodyStart(call: Call)
    fun responseBodyEnd(call: Call, byteCount: Long)
    fun responseFailed(call: Call, ioe: IOException)
    fun callEnd(call: Call)
    fun callFailed(call: Call, ioe: IOException)

    /**
     * Returns a listener for a given Call, so each call can get its own instance instead of
     * sharing a stateless one such as EventLogListener.
     */
    interface Factory {
        fun create(call: Call): IEventListener
    }
}
