/*
 * Acts as the single EventListener.Factory that OkHttp sees and fans events out to factories
 * registered at runtime. create takes a snapshot of the registered factories when a call starts
 * and builds one IEventListener from each; Forward then relays every event it overrides to those
 * listeners in order. Registration changes affect only calls created afterwards, since each
 * Forward keeps its own list.
 */
package com.xyz.base.app.yesapi

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.CopyOnWriteArraySet
import okhttp3.Call
import okhttp3.Connection
import okhttp3.EventListener
import okhttp3.Handshake
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response

/**
 * OkHttp's listener factory for every client: each call gets one listener per factory registered
 * when the call starts, and each event goes to all of them. Factories may come and go while calls
 * run.
 */
class EventListenerFactoryDispatcher : EventListener.Factory {
    /**
     * Copy-on-write set: add and remove may run while create iterates, each iteration sees a
     * snapshot, and adding a factory already present is ignored.
     */
    private val factories = CopyOnWriteArraySet<IEventListener.Factory>()

    fun add(factory: IEventListener.Factory) {
        factories.add(factory)
    }

    /**
     * A removed factory's listeners keep receiving events for calls created before the removal.
     */
    fun remove(factory: IEventListener.Factory) {
        factories.remove(factory)
    }

    /**
     * With no factories the shared EventListener.NONE is returned; otherwise, with two factories
     * for example, each call gets a Forward over two listeners, built by map in the set's
     * iteration order.
     */
    override fun create(call: Call): EventListener =
        if (factories.isEmpty()) EventListener.NONE else Forward(factories.map { it.create(call) })

    /**
     * Events not overridden here keep EventListener's empty default and reach no listener.
     */
    private class Forward(private val listeners: List<IEventListener>) : EventListener() {
        // A listener that throws stops the event from reaching the listeners after it, and the
        // exception propagates out of that event method.
        private inline fun each(block: (IEventListener) -> Unit) = listeners.forEach(block)

        override fun callStart(call: Call) = each { it.callStart(call) }

        override fun dnsStart(call: Call, domainName: String) = each { it.dnsStart(call, domainName) }

        override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) = each { it.dnsEnd(call, domainName, inetAddressList) }

        override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) = each { it.connectStart(call, inetSocketAddress, proxy) }

        override fun secureConnectStart(call: Call) = each { it.secureConnectStart(call) }

        override fun secureConnectEnd(call: Call, handshake: Handshake?) = each { it.secureConnectEnd(call, handshake) }

        override fun connectEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?) = each { it.connectEnd(call, inetSocketAddress, proxy, protocol) }

        override fun connectFailed(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?, ioe: IOException) = each { it.connectFailed(call, inetSocketAddress, proxy, protocol, ioe) }

        override fun connectionAcquired(call: Call, connection: Connection) = each { it.connectionAcquired(call, connection) }

        override fun connectionReleased(call: Call, connection: Connection) = each { it.connectionReleased(call, connection) }

        override fun requestHeadersStart(call: Call) = each { it.requestHeadersStart(call) }

        override fun requestHeadersEnd(call: Call, request: Request) = each { it.requestHeadersEnd(call, request) }

        override fun requestBodyStart(call: Call) = each { it.requestBodyStart(call) }

        override fun requestBodyEnd(call: Call, byteCount: Long) = each { it.requestBodyEnd(call, byteCount) }

        override fun requestFailed(call: Call, ioe: IOException) = each { it.requestFailed(call, ioe) }

        override fun responseHeadersStart(call: Call) = each { it.responseHeadersStart(call) }

        override fun responseHeadersEnd(call: Call, response: Response) = each { it.responseHeadersEnd(call, response) }

        override fun responseBodyStart(call: Call) = each { it.responseBodyStart(call) }

        override fun responseBodyEnd(call: Call, byteCount: Long) = each { it.responseBodyEnd(call, byteCount) }

        override fun responseFailed(call: Call, ioe: IOException) = each { it.responseFailed(call, ioe) }

        override fun callEnd(call: Call) = each { it.callEnd(call) }

        override fun callFailed(call: Call, ioe: IOException) = each { it.callFailed(call, ioe) }
    }
}
