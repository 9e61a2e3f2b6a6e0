// Stand-in for the agent app's service (action com.android.agent.action.SERVICE), another app
// that can't be had here: it answers the IP-information call of the library's AIDL client with
// the IP and country it is given, or fails when it has none.
package com.android.agent.standin

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.android.agent.api.IAgentService
import com.android.agent.api.ICancelable
import com.android.agent.api.ipinfo.ICallback
import com.android.agent.api.ipinfo.IIpInfoService
import com.android.agent.api.ipinfo.IpInfo

class StandInAgentService : Service() {
    override fun onBind(intent: Intent?): IBinder = binder

    companion object {
        /** What the agent reports; null makes it call onFailed. */
        @Volatile
        var ipInfo: IpInfo? = null

        private val ipInfoBinder = object : IIpInfoService.Stub() {
            override fun getIpInfo(callback: ICallback): ICancelable {
                val info = ipInfo
                if (info != null) callback.onReceived(info) else callback.onFailed()
                // the answer is given at once, so a cancel finds nothing pending
                return object : ICancelable.Stub() {
                    override fun cancel() = Unit
                }
            }
        }

        val binder: IAgentService.Stub = object : IAgentService.Stub() {
            override fun getIpInfoService(): IIpInfoService = ipInfoBinder
        }
    }
}
