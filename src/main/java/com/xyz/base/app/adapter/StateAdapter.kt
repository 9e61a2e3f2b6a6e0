/*
 * A RecyclerView adapter that keeps its own mutable copy of the list and a map of per-item State
 * keyed by position and view type. The notify methods edit that copy and send matching insert or
 * remove notifications. setState merges a State into an item's entry and passes it as the
 * notifyItemChanged payload, so the payload bind hands it to the holder's onState without calling
 * bind again. A full bind calls bind and then also delivers the current state. Position -1 applies
 * a state to every item and keeps it as the default that is copied for entries first read later.
 */
package com.xyz.base.app.adapter

import android.util.ArrayMap
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * desc: stateful recyclerView adapter
 */
open class StateAdapter<DATA, VH: StateHolder<DATA>>
    (private val list: List<DATA>,
     private val createViewHolder: (ViewGroup, Int) -> VH,
     private val getItemViewType: ((data: DATA, position: Int) -> Int)? = null,
     private val getItemId: ((position: Int) -> Long)? = null)
    : RecyclerView.Adapter<VH>() {


    interface OnHolderClickListener {
        fun onClick(holder: RecyclerView.ViewHolder)
    }

    /**
     * holder click
     */
    private var holderClickListener: OnHolderClickListener? = null

    /**
     * 数据
     */
    private val innerData by lazy {
        // Built on first access as a new list from the constructor list; every edit goes to this
        // copy only.
        list.toMutableList()
    }

    /**
     * 外部数据
     */
    val data: List<DATA>
        get() = innerData.toList()

    /**
     * state
     */
    private val states = ArrayMap<String, State>()

    /**
     * 全局级别state，作用于所有item
     * 后创建的item使用
     */
    private var globalState: State? = null

    fun notifyAdd(vararg data: DATA) {
        notifyAdd(innerData.size, *data)
    }

    fun notifyAdd(data: List<DATA>) {
        notifyAdd(innerData.size, data)
    }

    fun notifyAdd(start: Int, vararg data: DATA) {
        notifyAdd(start, data.toMutableList())
    }

    fun notifyAdd(start: Int,data: List<DATA>) {
        innerData.addAll(start, data)
        notifyItemRangeInserted(start, data.size)
    }

    fun notifyRemove(position: Int) {
        // The state is removed before the item because stateKey reads the view type of the item
        // still at that position.
        removeState(position)
        innerData.removeAt(position)
        notifyItemRemoved(position)
    }


    fun clear() {
        // The size is read before clearing so the removal range covers every former item.
        val size = innerData.size
        innerData.clear()
        states.clear()
        notifyItemRangeRemoved(0, size)
    }

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): VH {
        // invoke() names the constructor's lambda; a plain call would be Adapter.createViewHolder
        return createViewHolder.invoke(parent, type)
    }

    override fun getItemCount(): Int {
        return innerData.size
    }

    /**
     * RecyclerView calls the payload overload below, so all binding happens there.
     */
    override fun onBindViewHolder(holder: VH, position: Int) {

    }

    override fun onBindViewHolder(holder: VH, position: Int, payloads: MutableList<Any>) {
        // Empty payloads mean a full bind: the click listener is set once per itemView and the
        // data is bound. Payload binds skip this and only refresh the state.
        if (payloads.isEmpty()) {
            // click
            if (!holder.itemView.hasOnClickListeners()) {
                holder.itemView.setOnClickListener {
                    holderClickListener?.onClick(holder)
                }
            }
            holder.bind(innerData[position], position, itemCount)
        }

        // When no entry exists and no global state is set, this is null and onState is not called.
        getState(position)?.let {
            holder.onState(it)
        }
    }

    override fun getItemViewType(position: Int): Int {
        return getItemViewType?.invoke(innerData[position], position)
            ?: super.getItemViewType(position)
    }

    override fun getItemId(position: Int): Long {
        return getItemId?.invoke(position) ?: super.getItemId(position)
    }


    override fun onViewAttachedToWindow(holder: VH) {
        // The lambda reads adapterPosition when called, so it follows the holder if its position
        // changes while it is attached.
        holder.setFuncGetState {
            getState(holder.adapterPosition)
        }
        holder.onAttach()
    }

    override fun onViewDetachedFromWindow(holder: VH) {
        holder.setFuncGetState(null)
        holder.onDetach()
    }


    override fun onViewRecycled(holder: VH) {
        holder.onRecycle()
    }


    /**
     * The key is the position and the view type, e.g. position 3 with type 0 gives "3:0".
     */
    private fun stateKey(position: Int) = "$position:${getItemViewType(position)}"  // 点击动态添加的item如何保证state不被改变

    /**
     * A missing entry is filled with a copy of globalState, or with null. Each item therefore gets
     * its own State, and merging into it never touches the global one.
     */
    private fun getState(position: Int): State? {
        val key = stateKey(position)
        var state = states[key]
        if (state == null) {
            state = globalState?.copy()
            states[key] = state
        }
        return state
    }

    private fun removeState(position: Int) = states.remove(stateKey(position))

    private fun putState(position: Int, state: State) {
        states[stateKey(position)] = state.copy()
    }


    /**
     * Without an existing entry, a copy is stored and the given state is sent as the payload.
     * Otherwise the state is merged in, and a change is notified only when merge reports that the
     * Bundle text changed.
     */
    private fun doSetState(position: Int, state: State) {
        val oldState = getState(position)
        if (oldState == null) {
            putState(position, state)
            notifyItemChanged(position, state)
        } else {
            if (oldState.merge(state)) {
                notifyItemChanged(position, oldState)
            }
        }
    }

    /**
     * 设置 state， position = -1 表示全局生效（新item也生效）
     */
    fun setState(position: Int, state: State) {
        // Positions outside -1 to size-1 are ignored. For example, with 5 items, both 5 and -2
        // return at once.
        if (position !in -1 until innerData.size) return
        if (position == -1) {
            for (i in 0 until innerData.size) {
                doSetState(i, state)
            }
            // Stored by reference, after the loop so that existing items merge it and are notified.
            // Items whose state is first read later get a copy of it.
            globalState = state
        } else {
            doSetState(position, state)
        }
    }

    fun setState(state: State) {
        setState(-1, state)
    }

    fun setState(vararg state: Pair<String, *>) {
        setState(State.apply(*state))
    }

    fun setState(position: Int, vararg state: Pair<String, *>) {
        setState(position, State.apply(*state))
    }

    /**
     * @param listener click listener
     */
    fun setOnHolderClickListener(listener: OnHolderClickListener) {
        holderClickListener = listener
    }
}
