/*
 * Tests the small utilities: looping iterators, BlockingValue's hand-off between threads, the
 * elapsed-time and dispatcher helpers, the Rx extensions, the Kotlin extensions for localized
 * JSON, serialization and views, size strings and bitmap helpers. Tests run on Robolectric's main
 * looper, which BlockingValue.await and isMain depend on, and the @Config qualifiers fix the
 * screen size that the scaled sizes and the crop result are computed from.
 */
package com.xyz.base.utils

import SizeUtils
import SizeUtils.toSizeString
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.xyz.base.app.rx.flatWrap
import com.xyz.base.app.rx.retryWithDelay
import com.xyz.base.app.rx.schedulerTransform
import com.xyz.base.service.R
import com.xyz.base.utils.BitmapUtils.toByteArray
import com.xyz.base.utils.kt.convertToByteArray
import com.xyz.base.utils.kt.isDescendant
import com.xyz.base.utils.kt.isMain
import com.xyz.base.utils.kt.localeValue
import com.xyz.base.utils.kt.localize
import com.xyz.base.utils.kt.readObjFromByteArray
import com.xyz.base.utils.kt.readTo
import com.xyz.base.utils.kt.removeBy
import com.xyz.base.utils.kt.rootCause
import com.xyz.base.utils.kt.singleLine
import com.xyz.base.utils.kt.sizeOf1080p
import com.xyz.base.utils.kt.sizeOf720p
import com.xyz.base.utils.kt.strArrRes
import com.xyz.base.utils.kt.stringRes
import com.xyz.base.utils.kt.takeAs
import com.xyz.base.utils.kt.xIterator
import io.reactivex.Flowable
import io.reactivex.schedulers.Schedulers
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun xIteratorFinders() {
        // A fresh XIterator points at nothing, so now() is null until the first move.
        val it = listOf("a", "b", "c").xIterator()
        assertNull(it.now())
        // forward() loops past the last element back to the first: a, b, c, a.
        assertEquals(listOf("a", "b", "c", "a"), List(4) { _ -> it.forward() })
        // Stepping back from the wrapped a gives c.
        assertEquals("c", it.backward())
        assertEquals("c", it.tail())
        // At the tail, forward without looping returns null.
        assertNull(it.forward(loop = false))
        assertEquals("a", it.head())
        // At the head, stepping back without looping returns null.
        assertNull(it.backward(loop = false))
        // Nothing lies before the head; the cast types the default backward finder for a String
        // iterator.
        assertFalse(it.hasNext(XIterator.NextIndexFinder.Default.BACKWARD as XIterator.NextIndexFinder<in String>))
        // An empty list gives null from every move instead of throwing.
        val empty = emptyList<String>().xIterator()
        assertNull(empty.forward())
        assertNull(empty.head())
        assertNull(empty.random())
    }

    @Suppress("DEPRECATION")
    @Test
    fun loopListIterator() {
        val it = LoopListIterator(listOf(1, 2, 3))
        // a fresh iterator starts with the first element
        assertEquals(listOf(1, 2, 3), it.asSequence().toList())
        assertEquals(1, it.next())
        assertEquals(3, it.previous())
        it.loop = false
        it.index = 2
        // With loop off and index on the last element, hasNext is false.
        assertFalse(it.hasNext())
    }

    @Test
    fun blockingValueAcrossThreads() {
        val value = BlockingValue<String>()
        val taken = thread { assertEquals("x", value.take()) }
        // The sleep lets take() start waiting before offer() hands the value over.
        Thread.sleep(50)
        value.offer("x")
        taken.join(2000)
        assertFalse(taken.isAlive)
        // the main thread may not wait for a value that is not there
        val empty = BlockingValue<String>()
        // await() on the main thread with no value throws instead of blocking.
        assertTrue(runCatching { empty.await() }.exceptionOrNull() is BlockingOnMainThreadException)
        // take() left the value in place, so await returns it at once.
        assertEquals("x", value.await())
        // an interrupt ends a take() that has nothing to wait for
        val waiter = thread { assertNull(empty.take()) }
        Thread.sleep(50)
        waiter.interrupt()
        waiter.join(2000)
        assertFalse(waiter.isAlive)
    }

    @Test
    fun timeElapsedValueAndDispatcher() {
        val v = TimeElapsedValue(1)
        // Advancing the shadow clock 250 ms gives an elapsedTime of exactly 250.
        ShadowSystemClock.advanceBy(Duration.ofMillis(250))
        assertEquals(250L, v.elapsedTime)
        val dispatcher = Dispatcher.create<Runnable>()
        val count = AtomicInteger()
        dispatcher.add(Runnable { count.incrementAndGet() })
        dispatcher.add(Runnable { count.addAndGet(10) })
        // delegateImpl() gives one Runnable that runs every added Runnable: 1 + 10 = 11; after
        // clear() it runs none.
        dispatcher.delegateImpl().run()
        assertEquals(11, count.get())
        dispatcher.clear()
        dispatcher.delegateImpl().run()
        assertEquals(11, count.get())
    }

    @Test
    fun rxHelpers() {
        // The callable runs on the first scheduler's thread, whose name starts with
        // RxNewThreadScheduler.
        val threads = Flowable.fromCallable { Thread.currentThread().name }
            .schedulerTransform(Schedulers.newThread(), Schedulers.single()).blockingFirst()
        assertTrue(threads.startsWith("RxNewThreadScheduler"))
        // flatWrap passes its argument and the flowable to the block: 1 + 1 = 2.
        assertEquals(listOf(2), Flowable.just(1).flatWrap(1) { n, f -> f.map { it + n!! } }.toList().blockingGet())
        // The block sees the source itself, so concatWith emits the one item twice.
        assertEquals(listOf(1, 1), Flowable.just(1).flatWrap { f -> f.concatWith(f) }.toList().blockingGet())
        val tries = AtomicInteger()
        val failing = Flowable.fromCallable<Int> { tries.incrementAndGet(); throw IllegalStateException("down") }
        // Retries while the predicate holds: 1 try plus 3 retries = 4, then the last error passes
        // through.
        val error = runCatching { failing.retryWithDelay(3, 1) { it is IllegalStateException }.blockingFirst() }.exceptionOrNull()
        assertTrue(error is IllegalStateException)
        assertEquals(4, tries.get())
        tries.set(0)
        // A false predicate stops at the first failure: one try.
        runCatching { failing.retryWithDelay(3, 1) { false }.blockingFirst() }
        assertEquals(1, tries.get())
    }

    @Test
    fun ktExt() {
        val json = """[{"locale":"en","str":"Hello"},{"locale":"zh-CN","str":"你好"}]"""
        // A locale array picks the entry matching language and region, zh-CN for
        // SIMPLIFIED_CHINESE.
        assertEquals("你好", json.localize(null, Locale.SIMPLIFIED_CHINESE))
        assertEquals("Hello", json.localeValue(null, "en"))
        // An object keyed by language is read too.
        assertEquals("Bonjour", """{"fr":"Bonjour","en":"Hi"}""".localize(null, Locale.FRENCH))
        assertEquals("plain", "plain".localeValue())
        assertEquals("plain title", "plain title".localize())
        // Text that is no JSON comes back unchanged, unless a default is given, which then wins.
        assertEquals("dflt", "plain title".localize("dflt"))
        // CR and LF are removed, not replaced by spaces.
        assertEquals("ab", "a\r\nb".singleLine())
        assertEquals(arrayListOf("x"), arrayListOf("x").convertToByteArray().readObjFromByteArray())
        // Two bytes that are no serialized object give null, not an exception.
        assertNull(byteArrayOf(1, 2).readObjFromByteArray())
        val root = IllegalStateException("root")
        // rootCause follows the causes to the last one; an exception with no cause gives null.
        assertEquals(root, RuntimeException(RuntimeException(root)).rootCause)
        assertNull(root.rootCause)
        assertEquals("s", ("s" as Any?).takeAs<String>())
        // takeAs gives null on a type mismatch instead of throwing.
        assertNull((1 as Any?).takeAs<String>())
        val out = ByteArrayOutputStream()
        // All 20000 bytes are copied and readTo reports true.
        assertTrue(ByteArrayInputStream(ByteArray(20000) { 7 }).readTo(out))
        assertEquals(20000, out.size())
    }

    @Config(qualifiers = "w1280dp-h720dp-mdpi")
    @Test
    fun androidExtAndSizes() {
        // At 1280x720 a value sized for 1080p scales by 720/1080: 100 gives 66.7, rounded to 67;
        // sized for 720p it is unchanged.
        assertEquals(67, 100.sizeOf1080p(context))
        assertEquals(100, 100.sizeOf720p(context))
        assertEquals("Request failed", R.string.svc_request_fail.stringRes(context))
        // The library's white_ret_codes array holds the single code "0000".
        assertArrayEquals(arrayOf("0000"), R.array.white_ret_codes.strArrRes(context))
        val list = mutableListOf(1, 2, 3, 4)
        // removeBy returns the removed elements and changes the list in place.
        assertEquals(listOf(2, 4), list.removeBy { it % 2 == 0 })
        assertEquals(listOf(1, 3), list)
        val outer = FrameLayout(context)
        val inner = FrameLayout(context).also { outer.addView(it) }
        val text = TextView(context).also { inner.addView(it) }
        assertTrue(outer.isDescendant(text))
        // Only the outer view holds the inner, not the reverse.
        assertFalse(inner.isDescendant(outer))
        assertTrue(Looper.myLooper().isMain())
        // Sizes use 1024 steps with two decimals: 1536 bytes is 1.50 KB; plain bytes have none.
        assertEquals("1.50 KB", 1536L.toSizeString())
        assertEquals("2.00 MB", SizeUtils.getSizeStringOfBytes(2L * 1024 * 1024))
        assertEquals("10 B", 10L.toSizeString())
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w640dp-h360dp-mdpi")
    @Test
    fun bitmaps() {
        val red = BitmapUtils.drawableToBitmap(ColorDrawable(Color.RED), 4, 4)
        assertEquals(Color.RED, red.getPixel(1, 1))
        // A mutable copy, so tint can draw into it.
        val mutable = red.copy(Bitmap.Config.ARGB_8888, true)
        BitmapUtils.tint(mutable, Color.BLUE)
        assertEquals(Color.BLUE, mutable.getPixel(1, 1))
        // a square source on a 16:9 screen keeps its width and loses height
        val cropped = BitmapUtils.crop(context, Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888), BitmapUtils.CENTER)
        // 640x360 is 16:9, so the 160-wide crop keeps 160 * 9 / 16 = 90 rows.
        assertEquals(listOf(160, 90), listOf(cropped.width, cropped.height))
        // the whole view drawn at half size: its blue lower right corner lands in the bitmap's
        val view = FrameLayout(context).apply {
            setBackgroundColor(Color.RED)
            addView(View(context).apply { setBackgroundColor(Color.BLUE) })
            measure(100, 60); layout(0, 0, 100, 60)
            // The child is laid out by hand over the lower right quarter, x 50..100 and y 30..60.
            getChildAt(0).layout(50, 30, 100, 60)
        }
        val cap = BitmapUtils.capView(view, 0.5f)
        // At scale 0.5 the 100x60 view becomes 50x30; pixel (10,10) comes from (20,20), red, and
        // (40,25) from (80,50), blue.
        assertEquals(listOf(50, 30), listOf(cap.width, cap.height))
        assertEquals(listOf(Color.RED, Color.BLUE), listOf(cap.getPixel(10, 10), cap.getPixel(40, 25)))
        val png = red.toByteArray()
        // toByteArray encodes PNG, whose first byte is 0x89.
        assertEquals(0x89.toByte(), png[0])
    }
}
