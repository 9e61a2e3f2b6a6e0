/*
 * Broadcasts calls to a set of listeners: a dynamic proxy typed as LISTENER forwards each method
 * called on it to every registered listener. The proxy implements the interfaces read from the
 * subclass's generic superclass, which create supplies by declaring an anonymous subclass. Callers
 * reach the proxy through delegateImpl or dispatch, and listeners may add or remove entries during
 * a broadcast because each call walks a copy.
 */
package com.xyz.base.utils

import android.os.Handler
import android.os.Looper
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Proxy

abstract class Dispatcher<LISTENER>(val tag: String) {
    /**
     * A set, so adding the same listener twice keeps one entry and add returns false; iteration
     * order is undefined, so listeners are called in no fixed order.
     */
    private val mListeners = HashSet<LISTENER>()
    private val mHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * 非线程安全，记得自己处理！
     */
    fun get(): List<LISTENER> = mListeners.toList()

    @Deprecated("弃用", replaceWith = ReplaceWith("com.xyz.base.utils.Dispatcher.get"))
    fun getListener(): List<LISTENER> = mListeners.toList()
    fun add(listener: LISTENER) = mListeners.add(listener)
    fun remove(listener: LISTENER) = mListeners.remove(listener)
    fun contain(listener: LISTENER): Boolean = mListeners.contains(listener)
    fun clear() = mListeners.clear()

    /**
     * Built once during construction; the handler reads mListeners only when a proxy method runs,
     * so listeners added later are still reached.
     */
    private val mDelegate = createProxy()

    /**
     * 代理调用
     */
    fun delegateImpl(): LISTENER = mDelegate

    fun dispatch(block: (LISTENER) -> Unit) = block(mDelegate)

    private fun createProxy(): LISTENER {
        // Only type arguments that are plain classes become proxy interfaces; with none, the proxy
        // implements no interface.
        return Proxy.newProxyInstance(
            this.javaClass.classLoader,
            (javaClass.genericSuperclass as? ParameterizedType)
                ?.actualTypeArguments?.filterIsInstance<Class<*>>()
                ?.toTypedArray() ?: arrayOf(), object : InvocationHandler {
                private val mHashCode = System.currentTimeMillis().toInt()

                @Throws(Throwable::class)
                override fun invoke(proxy: Any?, method: Method?, args: Array<out Any>?): Any? {
                    // Object methods are answered here, not broadcast; equals is true when the
                    // argument's hashCode matches the millisecond-derived mHashCode.
                    when (method?.name) {
                        "hashCode" -> return mHashCode
                        "equals" -> return args?.firstOrNull()?.let { mHashCode == it.hashCode() }
                            ?: false
                        "toString" -> return "Delegate[c:${hashCode()},d:${this@Dispatcher}]"
                    }

                    try {
                        // Iterate over a snapshot so listeners may add or remove themselves while being called
                        mListeners.toList().forEach {
                            if (args.isNullOrEmpty()) method?.invoke(it)
                            else method?.invoke(it, *args)
                        }
                    } catch (e: InvocationTargetException) {
                        // Rethrows the listener's own exception, which also skips every listener
                        // not yet reached.
                        throw e.cause!!
                    }
                    // Listener return values are discarded; every forwarded call yields Unit.
                    return Unit
                }
            }) as LISTENER
    }

    override fun toString(): String {
        return mListeners.mapNotNull { it }.joinToString(prefix = "[", postfix = "]") { it.toString() }
    }

    companion object {
        /**
         * Being inline and reified, the anonymous subclass is generated at the call site, so its
         * generic superclass names the concrete listener type that createProxy reads.
         */
        inline fun <reified LISTENER> create(tag: String = ""): Dispatcher<LISTENER> {
            return object : Dispatcher<LISTENER>(tag) {}
        }
    }
}
