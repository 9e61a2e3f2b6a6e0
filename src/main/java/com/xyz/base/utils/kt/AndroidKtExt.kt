package com.xyz.base.utils.kt

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Looper
import android.os.Process
import android.os.UserHandle
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.annotation.ArrayRes
import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes
import androidx.annotation.IntegerRes
import androidx.annotation.StringRes
import androidx.core.content.res.ResourcesCompat
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * Resolved once, on first access. API 24+ builds the handle from this process's uid, API 17–23
 * reads the static field by reflection, and anything older or any thrown error yields null.
 */
val selfUserHandle by lazy {
    runCatching {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return@runCatching UserHandle.getUserHandleForUid(Process.myUid())
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            val field = UserHandle::class.java.getField("CURRENT_OR_SELF")
            field.isAccessible = true
            return@runCatching field[null] as UserHandle
        }
        return@runCatching null
    }.getOrNull()
}

/**
 * Formatting is applied only when args are given, so a literal % in an unformatted string is
 * returned untouched.
 */
fun @receiver:StringRes Int.stringRes(context: Context, vararg args: Any?): String {
    return if (args.isEmpty()) {
        context.resources.getString(this)
    } else {
        context.resources.getString(this, *args)
    }
}

fun @receiver:IntegerRes Int.intRes(context: Context): Int {
    return context.resources.getInteger(this)
}


fun @receiver:DimenRes Int.dimensionRes(context: Context): Float {
    return context.resources.getDimension(this)
}

/**
 * A null theme falls back to the context's own theme.
 */
fun @receiver:DrawableRes Int.drawableRes(context: Context, theme: Resources.Theme? = null): Drawable? {
    return ResourcesCompat.getDrawable(context.resources, this, theme ?: context.theme)
}

fun @receiver:ArrayRes Int.intArrRes(context: Context): IntArray {
    return context.resources.getIntArray(this)
}

fun @receiver:ArrayRes Int.strArrRes(context: Context): Array<String> {
    return context.resources.getStringArray(this)
}

/**
 * Scales a size laid out for a 1920-pixel-wide screen to the current screen width.
 */
fun Int.sizeOf1080p(context: Context): Int {
    // For example, 100 on a 1280-pixel-wide screen gives 100 × 1280 / 1920 = 66.67, which rounds
    // to 67.
    return (toFloat() * context.scaleOf(1920f)).roundToInt()
}

/**
 * Scales a size laid out for a 1920-pixel-wide screen to the current screen width.
 */
fun Long.sizeOf1080p(context: Context): Long {
    return (toFloat() * context.scaleOf(1920f)).roundToLong()
}

/**
 * Scales a size laid out for a 1920-pixel-wide screen to the current screen width.
 */

fun Float.sizeOf1080p(context: Context): Float {
    return this * context.scaleOf(1920f)
}

/**
 * Scales a size laid out for a 1280-pixel-wide screen to the current screen width.
 */
fun Int.sizeOf720p(context: Context): Int {
    return (toFloat() * context.scaleOf(1280f)).roundToInt()
}

/**
 * Scales a size laid out for a 1280-pixel-wide screen to the current screen width.
 */

fun Long.sizeOf720p(context: Context): Long {
    return (toFloat() * context.scaleOf(1280f)).roundToLong()
}

/**
 * Scales a size laid out for a 1280-pixel-wide screen to the current screen width.
 */
fun Float.sizeOf720p(context: Context): Float {
    return this * context.scaleOf(1280f)
}

/**
 * Divides the screen width by w. For example, a 1280-pixel-wide screen with w = 1920 gives 0.667.
 * Returns 1 when resources or metrics are null.
 */
fun Context.scaleOf(w: Float): Float {
    return resources?.displayMetrics?.widthPixels?.div(w) ?: 1f
}

fun @receiver:StringRes Int.toast(
    context: Context,
    duration: Int = Toast.LENGTH_SHORT
) = context.resources.getString(this).toast(context, duration)

fun String.toast(
    context: Context,
    duration: Int = Toast.LENGTH_SHORT
) = Toast.makeText(context, this, duration).apply { show() }

/**
 * Removes matches in place through the iterator and returns them in iteration order. The result is
 * empty when nothing matches.
 */
fun <T> MutableIterable<T>.removeBy(remove: (T) -> Boolean): List<T> {
    val iterator = iterator()
    return ArrayList<T>().also {
        while (iterator.hasNext()) {
            val next = iterator.next()
            if (remove(next)) {
                iterator.remove()
                it.add(next)
            }
        }
    }
}

/**
 * Walks up from view's parent, so view itself never counts and passing this returns false.
 */
fun ViewGroup.isDescendant(view: View): Boolean {
    var parent = view.parent
    while (parent != null) {
        if (this == parent) {
            return true
        }
        parent = parent.parent
    }
    return false
}

/**
 * Compares by identity, and a null receiver is allowed.
 */
fun Looper?.isMain(): Boolean {
    return this === Looper.getMainLooper()

}
