/*
 * Creates TLS sockets from a context built on the given trust manager and widens each socket's
 * enabled protocols to include TLSv1.1 and TLSv1.2 where supported. Every createSocket form
 * delegates, then passes the result through enableTls.
 */
package com.xyz.base.app.yesapi

import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

/**
 * A TLS socket factory over the given trust manager that turns on TLSv1.1 and TLSv1.2 where the
 * platform supports them but leaves them off (old Android).
 */
class SSLSocketFactoryCompat(trustManager: X509TrustManager) : SSLSocketFactory() {
    /**
     * Built once per instance; null key managers mean no client certificate, and null randomness
     * means the default source.
     */
    private val delegate: SSLSocketFactory = SSLContext.getInstance("TLS").apply {
        init(null, arrayOf(trustManager), null)
    }.socketFactory

    override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites

    override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites

    override fun createSocket(s: Socket?, host: String?, port: Int, autoClose: Boolean): Socket =
        delegate.createSocket(s, host, port, autoClose).enableTls()

    override fun createSocket(host: String?, port: Int): Socket =
        delegate.createSocket(host, port).enableTls()

    override fun createSocket(host: String?, port: Int, localHost: InetAddress?, localPort: Int): Socket =
        delegate.createSocket(host, port, localHost, localPort).enableTls()

    override fun createSocket(host: InetAddress?, port: Int): Socket =
        delegate.createSocket(host, port).enableTls()

    override fun createSocket(address: InetAddress?, port: Int, localAddress: InetAddress?, localPort: Int): Socket =
        delegate.createSocket(address, port, localAddress, localPort).enableTls()

    private fun Socket.enableTls(): Socket {
        // A socket that is not an SSLSocket is returned unchanged.
        if (this is SSLSocket) {
            // A union, never a removal: enabled TLSv1 with supported TLSv1, TLSv1.1 and TLSv1.2
            // becomes TLSv1, TLSv1.1, TLSv1.2, and any protocol already enabled stays.
            enabledProtocols = (enabledProtocols.toSet() +
                    supportedProtocols.filter { it == "TLSv1.1" || it == "TLSv1.2" }).toTypedArray()
        }
        return this
    }
}
