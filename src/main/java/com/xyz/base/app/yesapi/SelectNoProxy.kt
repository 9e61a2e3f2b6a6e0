/*
 * A proxy selector that answers every URI with only a direct connection and silently ignores
 * reported connection failures.
 */
package com.xyz.base.app.yesapi

import java.io.IOException
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI

object SelectNoProxy : ProxySelector() {
    override fun select(uri: URI?): MutableList<Proxy> {
        return mutableListOf(Proxy.NO_PROXY)
    }

    override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) {

    }
}
