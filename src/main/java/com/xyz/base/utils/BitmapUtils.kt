/*
 * Converts drawables and views into bitmaps, recolors a bitmap in place, crops a bitmap to the
 * screen's aspect ratio, blurs it with RenderScript and encodes it as PNG bytes. The functions are
 * independent of each other. crop uses the START, END and CENTER constants to choose which part of
 * the image it keeps. blur calls the private doBlur once per pass and trades two working bitmaps
 * between passes. It recycles the one it does not return, so the caller owns only the returned
 * bitmap and its own input stays untouched.
 */
package com.xyz.base.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import android.view.Display
import android.view.View
import android.view.WindowManager
import androidx.annotation.IntDef
import java.io.ByteArrayOutputStream
import kotlin.math.atan
import kotlin.math.tan

object BitmapUtils {
    const val START = 0
    const val END = 1
    const val CENTER = 2

    /**
     * Marks Int parameters that may take only START, END or CENTER, so lint can flag other values.
     */
    @IntDef(START, END, CENTER)
    @Retention(AnnotationRetention.RUNTIME)
    annotation class Direction

    /**
     * The size defaults to the drawable's intrinsic size. A drawable with no intrinsic size
     * reports -1, and createBitmap throws for non-positive sizes, so pass w and h for such
     * drawables.
     */
    fun drawableToBitmap(
        drawable: Drawable,
        w: Int = drawable.intrinsicWidth,
        h: Int = drawable.intrinsicHeight
    ): Bitmap {
        // An opaque drawable needs no alpha, so it gets RGB_565 at half the memory per pixel.
        // Anything else keeps alpha with ARGB_8888.
        val bitmap = Bitmap.createBitmap(
            w, h,
            if (drawable.opacity != PixelFormat.OPAQUE) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565
        )
        val canvas = Canvas(bitmap)
        // The drawable keeps these bounds after the call returns.
        drawable.setBounds(0, 0, w, h)
        drawable.draw(canvas)
        return bitmap
    }

    /**
     * The bitmap is drawn onto itself with SRC_IN, so every pixel takes the given color but keeps
     * its own alpha. inBmp must be mutable, or the Canvas constructor throws.
     */
    fun tint(inBmp: Bitmap, color: Int) {
        val canvas = Canvas(inBmp)
        val paint = Paint()
        paint.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(inBmp, 0f, 0f, paint)
    }

    /**
     * The output is the view size times scale: a 1080x600 view at 0.5 gives 540x300. canvas.scale
     * lets the whole view draw into the smaller bitmap. The view must already be laid out, because
     * a zero size makes createBitmap throw.
     */
    fun capView(view: View, scale: Float): Bitmap {
        val bitmap = Bitmap.createBitmap((view.width * scale).toInt(), (view.height * scale).toInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.scale(scale, scale)
        view.draw(canvas)
        return bitmap
    }

    fun crop(context: Context, source: Bitmap, @Direction direction: Int): Bitmap {
        val point = Point()
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display: Display = wm.defaultDisplay
        // getRealSize includes the system bar areas and follows the current rotation, so the ratio
        // is that of the full panel as it is held now.
        display.getRealSize(point)
        val screenRotation =
            atan((point.y * 1f / point.x).toDouble())
        val sourceRotation =
            atan((source.height * 1f / source.width).toDouble())
        val x: Int
        val y: Int
        val w: Int
        val h: Int
        // atan is increasing, so comparing the angles is the same as comparing height/width
        // ratios. Example: with the screen at 1080x1920 and the source at 2000x1000, the screen is
        // relatively taller, so h=1000 and w=1000/1.778+0.5=563. CENTER then gives
        // x=(2000-563)/2=718.
        if (screenRotation > sourceRotation) {
            h = source.height
            w = (h / tan(screenRotation) + 0.5f).toInt()
            y = 0
            x = when (direction) {
                START -> 0
                END -> source.width - w
                else -> (source.width - w) / 2
            }
        } else {
            // Example: with the source at 1000x2000 and the same screen, w=1000 and
            // h=1000*1.778+0.5=1778. END then keeps the bottom part, giving y=222.
            w = source.width
            h = (w * tan(screenRotation) + 0.5f).toInt()
            x = 0
            y = when (direction) {
                START -> 0
                END -> source.height - h
                else -> (source.height - h) / 2
            }
        }
        return Bitmap.createBitmap(source, x, y, w, h)
    }

    /**
     * The image is scaled first, so the result has the scaled size. The radius is applied in
     * passes of at most 25, the most doBlur accepts. Radius 60 gives two passes of 25 plus one of
     * 10. Radius 50 leaves a remainder of 0, so that last pass is skipped. Radius 0 returns an
     * unblurred scaled copy.
     */
    fun blur(context: Context, bitmap: Bitmap, radius: Float, scale: Float): Bitmap {
        var scaledBitmap = Bitmap.createScaledBitmap(
            bitmap,
            (bitmap.width * scale).toInt(),
            (bitmap.height * scale).toInt(),
            true
        )
        // at scale 1 the caller's own bitmap comes back, which the passes below overwrite and recycle
        if (scaledBitmap === bitmap) scaledBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true)
        // Each pass writes into currentBitmap while reading scaledBitmap.
        var currentBitmap =
            Bitmap.createBitmap(scaledBitmap.width, scaledBitmap.height, Bitmap.Config.ARGB_8888)
        val blurringRadius = 25F
        val n = (radius / blurringRadius).toInt()
        val rem = radius % blurringRadius
        var i = 0
        // The swap after each pass leaves the newest result in scaledBitmap, ready to be the next
        // input.
        while (i < n) {
            doBlur(context, scaledBitmap, currentBitmap, blurringRadius)
            val temp = currentBitmap
            currentBitmap = scaledBitmap
            scaledBitmap = temp
            i++
        }
        // When the remainder pass runs, the result is in currentBitmap. Otherwise it is still in
        // scaledBitmap.
        return if (doBlur(context, scaledBitmap, currentBitmap, rem)) {
            scaledBitmap.recycle()
            currentBitmap
        } else {
            currentBitmap.recycle()
            scaledBitmap
        }
    }

    /**
     * A radius outside (0, 25] returns false and leaves outBitmap unchanged. Each call creates its
     * own RenderScript context, and finally destroys it even when the script throws.
     */
    private fun doBlur(
        context: Context,
        inBitmap: Bitmap,
        outBitmap: Bitmap,
        radius: Float
    ): Boolean {
        if (radius <= 0F || radius > 25F) {
            return false
        }
        val rs = RenderScript.create(context)
        try {
            val blurScript = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs))
            val tmpIn = Allocation.createFromBitmap(rs, inBitmap)
            val tmpOut = Allocation.createFromBitmap(rs, outBitmap)

            blurScript.setRadius(radius)
            blurScript.setInput(tmpIn)
            blurScript.forEach(tmpOut)
            // This copies the blurred allocation back into the pixels of outBitmap.
            tmpOut.copyTo(outBitmap)
        } finally {
            rs.destroy()
        }
        return true
    }

    /**
     * PNG is lossless, so the quality of 100 has no effect. The buffer starts at the bitmap's
     * uncompressed byteCount, so it rarely has to grow. Being a member extension, it needs
     * BitmapUtils in scope.
     */
    fun Bitmap.toByteArray(): ByteArray {
        val byteArrayOutputStream = ByteArrayOutputStream(byteCount)
        compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)
        return byteArrayOutputStream.toByteArray()
    }
}
