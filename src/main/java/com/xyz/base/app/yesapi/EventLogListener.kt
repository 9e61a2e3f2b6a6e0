/*
 * Implements IEventListener by turning each callback into one string passed to L.i, keeping no
 * state between calls. Each line starts with the call's hashCode in hex, then the callback name,
 * the call and its request URL, and then the callback's own arguments. The shared prefix lets
 * lines from one call be picked out of interleaved output. Which callbacks fire, and in what
 * order, is decided by whatever invokes this listener.
 */
package com.xyz.base.app.yesapi

import com.xyz.base.utils.L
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
 * There are no fields, so one instance can serve many calls at once; every method only reads the
 * call's request and builds a string.
 */
class EventLogListener: IEventListener {
    override fun callStart(call: Call) {
        // Integer.toHexString prints the hash as unsigned hex, e.g. a hashCode of 255 gives [ff]
        // and -1 gives [ffffffff]; every callback below uses the same prefix.
        L.i("[${Integer.toHexString(call.hashCode())}] EventLogListener.callStart >>> call = [${call}(${call.request().url})]")
    }

    override fun dnsStart(call: Call, domainName: String) {
        L.i("[${Integer.toHexString(call.hashCode())}] EventLogListener.dnsStart >>> call = [${call}(${call.request().url})], domainName = [$domainName]")
    }

    override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) {
        // The address list is printed with List.toString, so all resolved addresses land on this
        // one line.
        L.i("[${Integer.toHexString(call.hashCode())}] EventLogListener.dnsEnd >>> call = [${call}(${call.request().url})], domainName = [$domainName], inetAddressList = [$inetAddressList]")
    }

    override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
        // The proxy is printed with its toString, which for java.net.Proxy.NO_PROXY reads DIRECT.
        L.i("[${Integer.toHexString(call.hashCode())}] EventLogListener.connectStart >>> call = [${call}(${call.request().url})], inetSocketAddress = [$inetSocketAddress], proxy = [$proxy]")
    }

    override fun secureConnectStart(call: Call) {
        L.i("[${Integer.toHexString(call.hashCode())}] EventLogListener.secureConnectStart >>> call = [${call}(${call.request().url})]")
    }

    override fun secureConnectEnd(call: Call, handshake: Handshake?) {
        // The handshake parameter is nullable, and a null handshake is printed as the text null.
        L.i("[${Integer.toHexString(call.hashCode())}] EventLogListener.secureConnectEnd >>> call = [${call}(${call.request().url})], handshake = [$handshake]")
    }

    override fun requestHeadersStart(call: Call) {
        L.i("[${Integer.toHexString(call.hashCode())}] EventLogListener.requestHeadersStart >>> call = [${call}(${call.request().url})]")
    }

    override fun requestHeadersEnd(call: Call, request: Request) {
        L.i("[${Integer.toHexString(call.hashCode())}] EventLogListener.requestHeadersEnd >>> call = [${call}(${call.request().url})], request = [$request]")
    }

    override fun responseHeadersStart(call: Call) {
        L.i("[${Integer.toHexString(call.hashCode())}] EventLogListener.responseHeadersStart >>> call = [${call}(${call.request().url})]")
    }

    override fun responseHeadersEnd(call: Call, response: Response) {
        L.i("[${Integer.toHexString(call.hashCode())}] EventLogListener.responseHeadersEnd >>> call = [${call}(${call.request().url})], response = [$response]")
    }

    override fun responseBodyStart(call: Call) {
        L.i("[${Integer.toHexString(call.hashCode())}] EventLogListener.responseBodyStart >>> call = [${call}(${call.request().url})]")
    }

    override fun responseBodyEnd(call: Call, byteCount: Long) {
        L.i("[${Integer.toHexString(call.hashCode())}] EventLogListener.responseBodyEnd >>> call = [${call}(${call.request().url})], byteCount = [$byteCount]")
    }

    override fun responseFailed(call: Call, ioe: IOException) {
        // Only the exception's toString is logged, not its stack trace; the same holds for the
        // other failure callbacks.
        L.i("[${Integer.toHexString(call.hashCode())}] EventLogListener.responseFailed >>> call = [${call}(${call.request().url})], ioe = [$ioe]")
    }

    override fun callEnd(call: Call) {
        L.i("[${Integer.toHexString(call.hashCode())}] EventLogListener.callEnd >>> call = [${call}(${call.request().url})]")
    }

    override fun callFailed(call: Call, ioe: IOException) {
        L.i("[${Integer.toHexString(call.hashCode())}] EventLogListener.callFailed >>> call = [${call}(${call.request().url})], ioe = [$ioe]")
    }

    override fun connectEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?) {
        // A null protocol is printed as null rather than being skipped.
        L.i("[${Integer.toHexString(call.hashCode())}] EventLogListener.connectEnd >>> call = [${call}(${call.request().url})], inetSocketAddress = [$inetSocketAddress], proxy = [$proxy], protocol = [$protocol]")
    }

    override fun connectFailed(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?, ioe: IOException) {
        // This carries the same address and proxy as connectStart, so a failed attempt can be
        // matched to its start line by the hex prefix and the address.
        L.i("[${Integer.toHexString(call.hashCode())}] EventLogListener.connectFailed >>> call = [${call}(${call.request().url})], inetSocketAddress = [$inetSocketAddress], proxy = [$proxy], protocol = [$protocol], ioe = [$ioe]")
    }

    override fun connectionAcquired(call: Call, connection: Connection) {
        // Acquired and released lines for the same call share the hex prefix, so the span a
        // connection was held can be read off the log.
        L.i("[${Integer.toHexString(call.hashCode())}] EventLogListener.connectionAcquired >>> call = [${call}(${call.request().url})], connection = [$connection]")
    }

    override fun connectionReleased(call: Call, connection: Connection) {
        L.i("[${Integer.toHexString(call.hashCode())}] EventLogListener.connectionReleased >>> call = [${call}(${call.request().url})], connection = [$connection]")
    }

    override fun requestBodyStart(call: Call) {
        L.i("[${Integer.toHexString(call.hashCode())}] EventLogListener.requestBodyStart >>> call = [${call}(${call.request().url})]")
    }

    override fun requestBodyEnd(call: Call, byteCount: Long) {
        // byteCount is logged exactly as passed in, with no unit conversion.
        L.i("[${Integer.toHexString(call.hashCode())}] EventLogListener.requestBodyEnd >>> call = [${call}(${call.request().url})], byteCount = [$byteCount]")
    }

    override fun requestFailed(call: Call, ioe: IOException) {
        L.i("[${Integer.toHexString(call.hashCode())}] EventLogListener.requestFailed >>> call = [${call}(${call.request().url})], ioe = [$ioe]")
    }

}
