/*
 * Decides whether the device is in the CN region by pinging four hosts in parallel and checking
 * that each host's reachability matches what is expected inside CN. A run moves the shared state
 * from IDLE through PINGING to COMPLETED. start only acts from IDLE, so after a completed run it
 * does nothing until reset. The verdict is cached for isInCN and pushed to registered listeners on
 * the main thread.
 */
package com.xyz.base.service.cncheck

import android.content.Context
import com.xyz.base.utils.Dispatcher
import com.xyz.base.utils.L
import com.xyz.base.utils.NetworkUtils
import com.xyz.base.utils.kt.singleLine
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Callable

/**
 * Check if in CN region.
 */
object CNRegionPingCheck {

    /**
     * Lifecycle of one check. COMPLETED is left only through reset, and PINGING through stop or
     * reset.
     */
    enum class State {
        IDLE,
        PINGING,
        COMPLETED
    }

    interface ResultListener {
        fun onResult(isInCN: Boolean)
    }

    private var mState = State.IDLE
    private val mDispatcher = Dispatcher.create<ResultListener>()
    /**
     * Null until a run delivers a verdict. reset and stop set it to false rather than null, and
     * isInCN treats both the same way.
     */
    private var mIsInCN: Boolean? = null
    private var mDisposable: Disposable? = null

    fun addResultListener(resultListener: ResultListener) {
        mDispatcher.add(resultListener)
    }

    fun removeResultListener(resultListener: ResultListener) {
        mDispatcher.remove(resultListener)
    }

    fun start(context: Context) {
        if (mState != State.IDLE) {
            return
        }
        // No check runs here and the state stays IDLE, so isInCN keeps returning whatever mIsInCN
        // already held.
        if (NetworkUtils.isVPNOpened(context)) {
            L.w("vpn is opened, do not start ping check")
            return
        }
        // Disposes any earlier subscription before the field is overwritten below.
        mDisposable?.dispose()
        // host to whether it is expected to be reachable from inside CN
        val google = Pair("www.google.com", false)
        val facebook = Pair("www.facebook.com", false)
        val baidu = Pair("www.baidu.com", true)
        val qq = Pair("www.qq.com", true)
        mDisposable = Flowable.fromIterable(listOf(google, facebook, baidu, qq))
            .flatMap {
                Flowable.fromCallable(PingTest(it.first))
                    .map { ret -> it.second == ret }
                    .subscribeOn(Schedulers.newThread())
            }
            .toList()
            .toFlowable()
            .map { list: List<Boolean> ->
                list.all { it }
            }
            .onErrorReturn {
                // Any failure, such as exec throwing, turns the whole run into a not-in-CN verdict
                // instead of an error, so listeners are still called.
                it.printStackTrace()
                return@onErrorReturn false
            }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                // Marks PINGING when the chain is subscribed, which is what makes later start
                // calls return early.
                mState = State.PINGING
            }
            .doFinally {
                // Runs on success, error or disposal. After a disposal, stop and reset set IDLE
                // right after this, because their assignments follow the dispose call.
                mState = State.COMPLETED
            }
            .subscribe { t: Boolean ->
                mIsInCN = t
                // Listeners run on the main thread because of the observeOn above.
                mDispatcher.delegateImpl().onResult(t)
            }

    }

    /**
     * Unlike stop, this works from any state, so it is the way to allow start again after
     * COMPLETED.
     */
    fun reset() {
        mDisposable?.dispose()
        mIsInCN = false
        mState = State.IDLE
    }

    /**
     * Only cancels a run in flight. From IDLE or COMPLETED it does nothing.
     */
    fun stop() {
        if (mState == State.PINGING) {
            mDisposable?.dispose()
            mIsInCN = false
            mState = State.IDLE
        }
    }

    fun isInCN(): Boolean {
        return mIsInCN == true
    }

    fun getState(): State {
        return mState
    }

    /**
     * Blocking probe run on a worker thread. readText waits until ping closes its output, so the
     * call lasts as long as the ping command.
     */
    private class PingTest(private val host: String) : Callable<Boolean> {
        override fun call(): Boolean {
            L.d("========================================================================")
            val cmd = "ping -c 3 $host"
            val process = Runtime.getRuntime().exec(cmd)
            L.d("exec cmd >>> $cmd")
            val text = process.inputStream.bufferedReader().readText()
            L.d(text)
            val singleLine = text.replace(" ", "").singleLine()
            process.destroy()
            // Spaces are stripped so "100% packet loss" still matches; any reply out of 3 counts
            // as reachable, and output without the statistics (e.g. an unknown host) does not.
            val ret = singleLine.contains("packetloss") && !singleLine.contains("100%packetloss")
            L.d("$host >>> $ret")
            L.d("========================================================================")
            return ret
        }
    }

}
