/*
 * Drives a RecyclerView from Binder items through ListAdapter's background diffing. Each
 * position's view type is the hash of its Binder's ViewBinding class, which is cached per Binder
 * class in one map shared by all adapters. onCreateViewHolder finds that class again by hash and
 * inflates it through reflection.
 */
package androidx.recyclerview.widget

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding

class BinderAdapter :
    ListAdapter<Binder<ViewBinding>, Holder<ViewBinding>>(AsyncDifferConfig.Builder(object :
        DiffUtil.ItemCallback<Binder<ViewBinding>>() {
        override fun areItemsTheSame(
            oldItem: Binder<ViewBinding>,
            newItem: Binder<ViewBinding>
        ): Boolean {
            // Identity is plain equality, so a Binder that does not override equals matches only
            // itself as the same instance.
            return oldItem == newItem
        }

        override fun areContentsTheSame(
            oldItem: Binder<ViewBinding>,
            newItem: Binder<ViewBinding>
        ): Boolean {
            // A sameContents that throws counts as changed contents, so the row is rebound instead
            // of the diff failing.
            return runCatching { oldItem.sameContents(newItem) }.getOrDefault(false)
        }
    }).build()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder<ViewBinding> {
        // Reverses getItemViewType by matching hash codes, so getItemViewType must already have
        // cached this class; null entries are skipped.
        val type = mBinderToBindingClassMap.values.filterNotNull().first { it.hashCode() == viewType }
        // The generated static inflate(LayoutInflater, ViewGroup, Boolean) is called with false,
        // because RecyclerView attaches the view itself.
        val bindingInstance =
            (type.getMethod("inflate", LayoutInflater::class.java, ViewGroup::class.java,
                Boolean::class.java).apply { isAccessible = true }(this, LayoutInflater.from(parent.context), parent, false)
                    as? ViewBinding)!!
        return Holder(bindingInstance)
    }

    override fun onBindViewHolder(holder: Holder<ViewBinding>, position: Int) {
        holder.bind(getItem(position))
    }

    override fun getItemViewType(position: Int): Int {
        // Reflection runs once per Binder class, and null results are cached too; a null class
        // gives view type 0.
        return mBinderToBindingClassMap.getOrPut(getItem(position).javaClass) {
            getItem(position).getViewBindingArgument()
        }?.hashCode() ?: 0
    }

    override fun onViewRecycled(holder: Holder<ViewBinding>) {
        holder.recycled()
    }

    override fun onViewAttachedToWindow(holder: Holder<ViewBinding>) {
        holder.attached()
    }

    override fun onViewDetachedFromWindow(holder: Holder<ViewBinding>) {
        holder.detached()
    }

    // Returning true lets RecyclerView recycle the holder even while its view has transient state.
    override fun onFailedToRecycleView(holder: Holder<ViewBinding>): Boolean {
        return true
    }

    companion object {
        /**
         * Keyed by Binder class; entries are never removed.
         */
        private val mBinderToBindingClassMap = mutableMapOf<Class<*>, Class<out ViewBinding>?>()
    }
}
