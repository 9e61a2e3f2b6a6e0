/*
 * Keeps the CN-region verdict across runs by writing each ping check result into private
 * SharedPreferences and reporting changes of that entry to its own listeners. init must come
 * first: it opens the preferences, registers the change listener, subscribes to the ping check and
 * starts it. isInCNRegion answers from a finished check and otherwise from the stored value.
 */
package com.xyz.base.service.cncheck

import android.content.Context
import android.content.SharedPreferences
import com.xyz.base.utils.Dispatcher
import com.xyz.base.utils.L

object CNRegionPingCheckManager : CNRegionPingCheck.ResultListener {

    interface OnCNRegionCheckResultChangedListener {
        fun onChanged(isInCN: Boolean)
    }

    private val mDispatcher = Dispatcher.create<OnCNRegionCheckResultChangedListener>()
    /**
     * Set only in init. isInCNRegion and onResult throw if they are called before init.
     */
    private lateinit var mSp: SharedPreferences
    private const val mKey = "kkk"

    // SharedPreferences holds its change listeners weakly, so this keeps the one registered in init
    private var mSpListener: SharedPreferences.OnSharedPreferenceChangeListener? = null

    fun init(context: Context) {
        L.d("init")
        mSp = context.getSharedPreferences("abc", Context.MODE_PRIVATE)
        mSpListener = SharedPreferences.OnSharedPreferenceChangeListener { sp, k ->
            L.d("on sp changed >>> $k")
            if (k == mKey) {
                // Listeners learn of a new verdict this way: onResult writes the key, and the
                // preference change is relayed here.
                mDispatcher.delegateImpl().onChanged(sp.getBoolean(mKey, false))
            }
        }
        mSp.registerOnSharedPreferenceChangeListener(mSpListener)
        CNRegionPingCheck.addResultListener(this)
        CNRegionPingCheck.start(context)
    }

    /**
     * Returns true if in cn region
     */
    fun isInCNRegion(context: Context): Boolean {
        // A finished check wins. While IDLE a check is started, and then, as while PINGING, the
        // stored value from an earlier run is returned, or false if nothing was ever stored.
        when (CNRegionPingCheck.getState()) {
            CNRegionPingCheck.State.COMPLETED -> {
                return CNRegionPingCheck.isInCN()
            }
            CNRegionPingCheck.State.IDLE -> {
                CNRegionPingCheck.start(context)
            }
            CNRegionPingCheck.State.PINGING -> {

            }
        }

        return mSp.getBoolean(mKey, false)
    }

    /**
     * Called on the main thread. apply writes in the background, and the stored value is what
     * isInCNRegion falls back to later.
     */
    override fun onResult(isInCN: Boolean) {
        L.d("isInCN >>> $isInCN")
        val edit = mSp.edit()
        edit.putBoolean(mKey, isInCN)
        edit.apply()
    }

    fun addResultListener(resultListener: OnCNRegionCheckResultChangedListener) {
        mDispatcher.add(resultListener)
    }

    fun removeResultListener(resultListener: OnCNRegionCheckResultChangedListener) {
        mDispatcher.remove(resultListener)
    }

}
