/*
 * Finds an agent service by resolving an intent action, binds to it and offers its IP-info call in
 * two forms: with a callback, or blocking. The connected interface lives in one shared field whose
 * getter hides it once its binder is dead. startService keeps its bind action so binderDied can
 * bind again. getIpInfoSync binds on its own when needed, then waits on a latch for the connection
 * and again for the answer, each wait capped at ten seconds.
 */
package com.android.agent.api

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.IBinder
import android.os.Looper
import android.os.RemoteException
import com.android.agent.api.ipinfo.ICallback
import com.android.agent.api.ipinfo.IpInfo
import com.xyz.base.utils.L
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

object AgentServiceHelper : ServiceConnection, IBinder.DeathRecipient {
    // how long getIpInfoSync waits for the bind and for the answer
    private const val BIND_TIMEOUT_SECONDS = 10L

    private var mStartService: (() -> Unit)? = null

    /**
     * Returns null once the binder is dead, so callers treat a dead connection as no connection;
     * the field itself is not cleared.
     */
    private var mIAgentService: IAgentService? = null
        get() {
            val iAgentService = field
            val canUse = iAgentService != null &&
                    iAgentService.asBinder() != null &&
                    iAgentService.asBinder()!!.isBinderAlive
            return if (canUse) field else null
        }

    fun startService(context: Context) {
        // Binds the agent service; kept so it can be re-run when the binder dies
        val start: () -> Unit = {
            getAgentServiceIntent(context)?.let {
                context.bindService(it, this, Context.BIND_AUTO_CREATE)
            }
        }
        // Binds at once and keeps the lambda for binderDied; a later call replaces the kept one.
        start.also {
            it.invoke()
            mStartService = it
        }
    }

    fun stopService(context: Context) {
        // Unbinding when not bound throws IllegalArgumentException, which is swallowed here.
        runCatching {
            context.unbindService(this)
        }
    }

    @Throws(RemoteException::class)
    fun getIpInfo(callback: ICallback): ICancelable? {
        // Gives null without binding when there is no live connection.
        return mIAgentService?.ipInfoService?.getIpInfo(callback)
    }

    /***
     * Avoid calling on main thread
     */
    @Throws(RemoteException::class, InterruptedException::class)
    fun getIpInfoSync(context: Context): IpInfo? {
        // Both waits below can block for up to ten seconds each, so on the main thread the method
        // returns null.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            L.w("This method should not call on main thread!")
            return null
        }
        val iAgentService = mIAgentService
        // The getter is read once into a local, so the check and the call below use the same
        // instance.
        if (iAgentService == null || !iAgentService.asBinder().isBinderAlive) {
            val agentServiceIntent = getAgentServiceIntent(context)
            L.d("agentServiceIntent >>> $agentServiceIntent")

            val countDownLatch = CountDownLatch(1)

            agentServiceIntent?.let {
                runCatching {
                    // Uses a separate connection, so no death link is made. The return is a
                    // non-local return out of getIpInfoSync: if bindService returns false, nothing
                    // will connect.
                    if (!context.bindService(it, object : ServiceConnection {
                        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                            mIAgentService = IAgentService.Stub.asInterface(service)
                            countDownLatch.countDown()
                        }

                        override fun onServiceDisconnected(name: ComponentName?) {
                        }
                    }, Context.BIND_AUTO_CREATE)) return null

                    // A timeout is not an error here: if the field is still null afterwards, the
                    // method returns null instead of retrying, and a thrown bind error ends the
                    // same way.
                    countDownLatch.await(BIND_TIMEOUT_SECONDS, TimeUnit.SECONDS)

                    mIAgentService
                }.onSuccess {
                    L.i("bindService $agentServiceIntent")
                }.getOrNull()
            } ?: return null
            // Service is bound now; retry through the connected path
            return getIpInfoSync(context)
        }

        val countDownLatch = CountDownLatch(1)

        var info: IpInfo? = null
        // A null ICancelable means no request started, so the method returns at once.
        iAgentService.ipInfoService.getIpInfo(object : ICallback.Stub() {
            // The latch also makes this write, made on a binder thread, visible to the waiting
            // thread after await.
            override fun onReceived(ipInfo: IpInfo?) {
                info = ipInfo
                countDownLatch.countDown()
            }

            // Releases the wait with info still null.
            override fun onFailed() {
                countDownLatch.countDown()
            }
        }) ?: return null

        // If neither callback arrives within ten seconds, info stays null.
        countDownLatch.await(BIND_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        return info
    }

    fun isAgentServiceExist(context: Context): Boolean {
        return getAgentServiceIntent(context) != null
    }

    private fun getAgentServiceIntent(context: Context): Intent? {
        return context.packageManager.run {
            val intent = Intent("com.android.agent.action.SERVICE")
            // Only the first match is used. The copy keeps the action and adds an explicit
            // component, which Android requires for binding a service.
            queryIntentServices(intent, PackageManager.GET_META_DATA).firstOrNull()?.let {
                L.d("resolveInfo >>> $it")

                val packageName = it.serviceInfo.packageName
                val serviceClass = it.serviceInfo.name

                Intent(intent).apply {
                    component = ComponentName(packageName, serviceClass)
                }

            }
        }
    }

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        L.i("on service connected")
        // Linking to death lets binderDied rebind. With a null service the method returns before
        // setting the field.
        service?.linkToDeath(this, 0)
        mIAgentService = IAgentService.Stub.asInterface(service ?: return)
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        // The field is left alone, since its getter already hides a dead binder.
        L.i("on service disconnected")
    }

    override fun binderDied() {
        // Repeats the last startService bind, and does nothing if startService was never called.
        mStartService?.invoke()
    }
}
