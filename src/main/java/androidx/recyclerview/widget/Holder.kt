/*
 * Wraps one ViewBinding for RecyclerView and forwards lifecycle steps to the Binder it shows;
 * until bind runs, recycled, attached and detached do nothing, as binder is still null.
 */
package androidx.recyclerview.widget

import androidx.viewbinding.ViewBinding

/**
 * ViewHolder of a BinderAdapter: keeps the Binder it shows and hands the holder's events to it.
 */
class Holder<VB : ViewBinding>(val binding: VB) : RecyclerView.ViewHolder(binding.root) {
    var binder: Binder<VB>? = null
        private set

    fun bind(binder: Binder<VB>) {
        this.binder = binder
        binder.onBind(this)
    }

    fun recycled() {
        binder?.onRecycled(this)
    }

    fun attached() {
        binder?.onAttached(this)
    }

    fun detached() {
        binder?.onDetached(this)
    }
}
