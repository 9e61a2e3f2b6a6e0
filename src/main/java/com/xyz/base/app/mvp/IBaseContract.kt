/*
 * Contracts for a screen split into view, presenter and model; the view shows loading and errors,
 * optionally with a retry callback, while presenter and model each offer release.
 */
package com.xyz.base.app.mvp

/**
 * The three parts of a screen: the view shows, the presenter works for it, the model holds data.
 */
interface IBaseContract {
    interface IView {
        fun showLoading(show: Boolean, loadingText: CharSequence? = null)
        fun showError(error: Throwable, retry: (() -> Unit)? = null)
    }

    interface IPresenter {
        fun release()
    }

    interface IModel {
        fun release()
    }
}
