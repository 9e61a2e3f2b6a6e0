package com.android.agent.api

import android.content.Context
import com.android.agent.api.ipinfo.ICallback
import com.android.agent.api.ipinfo.IpInfo
import com.xyz.base.TestHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import androidx.test.platform.app.InstrumentationRegistry
import kotlin.concurrent.thread
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowInstrumentation

@RunWith(RobolectricTestRunner::class)
class AgentServiceHelperTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * info is read only after the worker has ended, or once await's ten seconds are up.
     */
    private fun ipInfoSync(): IpInfo? {
        var info: IpInfo? = null
        val worker = thread { info = AgentServiceHelper.getIpInfoSync(context) }
        TestHost.await { !worker.isAlive }
        return info
    }

    @Test
    fun agentAnswersIpInfo() {
        assertFalse(AgentServiceHelper.isAgentServiceExist(context))
        assertNull(ipInfoSync())
        TestHost.installAgent(IpInfo("198.51.100.4", "DE"))
        assertTrue(AgentServiceHelper.isAgentServiceExist(context))
        // a bind that fails gives nothing at once rather than wait for ever
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.agent.action.SERVICE")
        // A daemon thread cannot keep the JVM alive if the call hangs; five seconds is the bound.
        val worker = thread(isDaemon = true) { AgentServiceHelper.getIpInfoSync(context) }
        worker.join(5000)
        assertFalse(worker.isAlive)
        // Empties the same unbindable list so the next bind succeeds.
        Shadow.extract<ShadowInstrumentation>(InstrumentationRegistry.getInstrumentation()).unbindableActions.clear()
        assertEquals("DE", ipInfoSync()?.countryCode)
        // with a callback, once the helper is bound
        AgentServiceHelper.startService(context)
        // An always-true condition idles the main looper once, delivering the connection.
        TestHost.await { true }
        var received: IpInfo? = null
        // received is read right after, so the callback has to run before getIpInfo returns.
        AgentServiceHelper.getIpInfo(object : ICallback.Stub() {
            override fun onReceived(ipInfo: IpInfo?) { received = ipInfo }
            override fun onFailed() {}
        })
        assertEquals("198.51.100.4", received?.ip)
        // on the main thread it gives nothing rather than block
        assertNull(AgentServiceHelper.getIpInfoSync(context))
    }
}
