/*
 * Fragment base that keys its presenter by the current view's hash, or by the fragment's own hash
 * before a view exists, so each view gets its own presenter. Reading presenter creates one for an
 * unseen key, then trims the map so only that key's presenter stays. onDestroyView releases and
 * drops the current presenter.
 */
package com.xyz.base.app.mvp

import android.util.SparseArray
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment

abstract class MvpFragment<out PRESENTER : IBaseContract.IPresenter> constructor(
    @LayoutRes contentLayoutId: Int
) : Fragment(contentLayoutId), IBaseContract.IView {

    private val presenterMap: SparseArray<IBaseContract.IPresenter> by lazy {
        SparseArray<IBaseContract.IPresenter>()
    }

    private val presenterMapKey: Int
        get() = view?.hashCode() ?: hashCode()

    val presenter: PRESENTER
        @Suppress("UNCHECKED_CAST")
        get() {
            // For example, the first view hashes to 5, so its presenter is stored under 5; after
            // the view is recreated with hash 9, this lookup misses, a new presenter goes under 9,
            // and trimPresenter releases and removes the one under 5.
            var presenter = presenterMap.get(presenterMapKey) as PRESENTER?
            if (presenter == null) {
                presenter = createPresenter()
                presenterMap.put(presenterMapKey, presenter)
                trimPresenter()
            }
            return presenter
        }

    private fun trimPresenter() {
        // iterate backwards so removals don't shift unvisited entries
        var index = presenterMap.size() - 1
        while (index >= 0) {
            val key = presenterMap.keyAt(index)
            if (key != presenterMapKey) {
                val presenter = presenterMap.valueAt(index)
                presenter?.release()
                presenterMap.removeAt(index)
            }
            index--
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        presenter.release()
        presenterMap.remove(presenterMapKey)
        trimPresenter()
    }

    override fun showLoading(show: Boolean, loadingText: CharSequence?) {

    }

    override fun showError(error: Throwable, retry: (() -> Unit)?) {

    }

    abstract fun createPresenter(): PRESENTER
}
