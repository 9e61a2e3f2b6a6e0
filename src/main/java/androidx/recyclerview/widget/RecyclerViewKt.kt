/*
 * RecyclerView helpers feed and read a BinderAdapter, and a Binder's ViewBinding class is read
 * from its generic type argument so the adapter can choose view types.
 */
package androidx.recyclerview.widget

import androidx.viewbinding.ViewBinding
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * Reuses the current BinderAdapter or installs one on the first call; generics are erased, so the
 * filter checks only that items are Binders.
 */
@Suppress("UNCHECKED_CAST")
fun RecyclerView.submitBinders(items: List<Binder<out ViewBinding>>) {
    (adapter as? BinderAdapter)?.also { binderAdapter ->
        binderAdapter.submitList(items.filterIsInstance<Binder<ViewBinding>>())
    } ?: run {
        adapter = BinderAdapter()
        (adapter as BinderAdapter).submitList(items.filterIsInstance<Binder<ViewBinding>>())
    }
}

@Suppress("Unchecked_cast")
fun RecyclerView.getCurrentBinders(): List<Binder<out ViewBinding>>? {
    // Returns null when the adapter is not a BinderAdapter.
    return (adapter as? BinderAdapter)
        ?.let {
            (it.currentList as? List<Binder<ViewBinding>>)
        }?.filterIsInstance<Binder<out ViewBinding>>()
}

@Suppress("Unchecked_cast")
fun <VB : ViewBinding> Binder<VB>.getViewBindingArgument(): Class<out ViewBinding>? {
    // Searches the class and its superclasses, but only their directly declared interfaces. If the
    // argument is a type variable rather than a class, the cast below gives null.
    val type: Type? =
        // the Binder may be implemented by a base class rather than by this one
        generateSequence<Class<*>>(this::class.java) { it.superclass }.flatMap { it.genericInterfaces.asSequence() }
            .filterIsInstance<ParameterizedType>()
            .firstOrNull { it.rawType == Binder::class.java }
            ?.let { it.actualTypeArguments.getOrNull(0) }
    return type as? Class<out ViewBinding>
}
