/*
 * Presenter base that holds a context, a view and a model; the final release runs the subclass
 * onRelease hook first and then releases the model.
 */
package com.xyz.base.app.mvp

import android.content.Context

abstract class BasePresenter<V : IBaseContract.IView, M : IBaseContract.IModel>(
    protected val context: Context,
    protected val view: V,
    protected val model: M
) : IBaseContract.IPresenter {
    final override fun release() {
        onRelease()
        model.release()
    }

    open fun onRelease() {
    }
}
