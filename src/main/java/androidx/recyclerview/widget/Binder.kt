/*
 * One list item binds itself into a Holder of its view-binding type, with optional lifecycle hooks
 * and a content check for diffing.
 */
package androidx.recyclerview.widget

import androidx.viewbinding.ViewBinding

/**
 * Binder 生命单位  对应单独的 ViewHolder
 * */
interface Binder<VB : ViewBinding> {
    fun onBind(holder: Holder<VB>)

    fun onRecycled(holder: Holder<VB>) {}

    fun onAttached(holder: Holder<VB>) {}

    fun onDetached(holder: Holder<VB>) {}

    fun sameContents(newItem: Binder<VB>): Boolean
}
