/*
 * Hands out sockets that follow a wired Ethernet network while one is available and the default
 * route otherwise. Every createSocket overload forwards to mSocketFactory, a volatile field that
 * starts as the default factory. On Lollipop and later, the init block asks ConnectivityManager
 * for an Ethernet network without VPN. Its callback swaps the field to that network's factory in
 * onAvailable and back to the default in onLost. Sockets already created keep the route they were
 * made with; only later calls see a swap.
 */
package com.xyz.base.service

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import androidx.core.content.ContextCompat
import java.io.IOException
import java.net.InetAddress
import java.net.Socket
import javax.net.SocketFactory

class SocketFT constructor(context: Context) : SocketFactory() {

    @Volatile
    private var mSocketFactory: SocketFactory = getDefault()

    @Throws(IOException::class)
    override fun createSocket(): Socket {
        return mSocketFactory.createSocket()
    }

    @Throws(IOException::class)
    override fun createSocket(host: String, port: Int): Socket {
        return mSocketFactory.createSocket(host, port)
    }

    @Throws(IOException::class)
    override fun createSocket(
        host: String,
        port: Int,
        localHost: InetAddress,
        localPort: Int
    ): Socket {
        return mSocketFactory.createSocket(host, port, localHost, localPort)
    }

    @Throws(IOException::class)
    override fun createSocket(host: InetAddress, port: Int): Socket {
        return mSocketFactory.createSocket(host, port)
    }

    @Throws(IOException::class)
    override fun createSocket(
        address: InetAddress,
        port: Int,
        localAddress: InetAddress,
        localPort: Int
    ): Socket {
        return mSocketFactory.createSocket(address, port, localAddress, localPort)
    }

    /**
     * Runs after mSocketFactory's initializer, because property initializers and init blocks run
     * in textual order, so the field is already set when the callback can fire. Below Lollipop no
     * request is made and the default factory stays in use.
     */
    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val connectivityManager = ContextCompat.getSystemService(context, ConnectivityManager::class.java)
            val networkRequest =
                NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                    .build()
            connectivityManager?.requestNetwork(
                networkRequest,
                object : ConnectivityManager.NetworkCallback() {
                    // Route new sockets through the requested network once it is available
                    override fun onAvailable(network: Network) {
                        super.onAvailable(network)
                        try {
                            // If reading the network's factory throws, the previous factory stays
                            // in use.
                            mSocketFactory = network.socketFactory
                        } catch (throwable: Throwable) {
                            throwable.printStackTrace()
                        }
                    }

                    // Back to the default route once that network is gone
                    override fun onLost(network: Network) {
                        super.onLost(network)
                        mSocketFactory = getDefault()
                    }
                }
            )
        }

    }
}
