/*
 * Activity base for MVP views that builds its presenter lazily through createPresenter on first
 * access and releases it in onDestroy, after super.onDestroy. onPostCreate uses reflection to
 * drive the FragmentActivity's fragment controller, and onStart recreates the activity if the
 * framework's start throws. showLoading and showError are empty defaults that subclasses can
 * override.
 */
package com.xyz.base.app.mvp

import android.annotation.SuppressLint
import android.os.Bundle
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentController

abstract class MvpActivity<out PRESENTER : IBaseContract.IPresenter>(
    @LayoutRes contentLayoutId: Int = 0
) : AppCompatActivity(contentLayoutId), IBaseContract.IView {

    val presenter: PRESENTER by lazy { createPresenter() }

    @Suppress("LocalVariableName")
    @SuppressLint("RestrictedApi")
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        try {
            // Reads FragmentActivity's private mFragments controller; if the field lookup or both
            // method calls fail, the outer catch returns and creation continues as normal.
            val mFragments = FragmentActivity::class.java.getDeclaredField("mFragments").apply { isAccessible = true }.get(this)
            try {
                val execPendingActions = FragmentController::class.java.getMethod("execPendingActions")
                execPendingActions.invoke(mFragments)
            } catch (e: Exception) {
                // Reached only when execPendingActions cannot be looked up or invoked; it attaches
                // the host with a null parent fragment instead.
                val attachHost = FragmentController::class.java
                    .getMethod("attachHost", Fragment::class.java)
                attachHost.invoke(mFragments, null as Fragment?)
            }
        } catch (e: Exception) {
            return
        }
    }

    override fun onStart() {
        try {
            super.onStart()
        } catch (e: Exception) {
            recreate()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.release()
    }

    override fun showLoading(show: Boolean, loadingText: CharSequence?) {

    }

    override fun showError(error: Throwable, retry: (() -> Unit)?) {

    }

    abstract fun createPresenter(): PRESENTER
}
