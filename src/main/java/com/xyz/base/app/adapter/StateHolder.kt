/*
 * Base for list item views: bind gets the item, its position and the item count, onState gets
 * pushed State, and state pulls the slot's current State through a stored function.
 */
package com.xyz.base.app.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * ViewHolder of a StateAdapter: binds its item, takes state changes, and can read the state of the
 * slot it shows while attached.
 */
abstract class StateHolder<DATA>(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * A function rather than a State value, so each read of state asks afresh instead of returning
     * whatever was current at attach.
     */
    private var funcGetState: (() -> State?)? = null

    /**
     * Set by the adapter on attach, cleared (null) on detach.
     */
    fun setFuncGetState(func: (() -> State?)?) {
        funcGetState = func
    }

    /**
     * The current state of this holder's slot, or null while detached or without state.
     */
    val state: State?
        get() = funcGetState?.invoke()

    abstract fun bind(data: DATA, position: Int, count: Int)

    open fun onState(state: State) {}

    open fun onAttach() {}

    open fun onDetach() {}

    open fun onRecycle() {}
}
