/*
 * Checks EncodeUtil's encodings, hashes, DES round trips and file MD5 helpers against known
 * values, then the entry metadata CacheHelper keeps over a DiskLruCache. Each test makes its own
 * files under the app cache directory, so the tests share only the Robolectric application.
 */
package com.xyz.base.utils

import android.content.Context
import android.content.pm.Signature
import android.os.Handler
import android.os.Looper
import com.jakewharton.disklrucache.DiskLruCache
import com.xyz.base.utils.diskcache.CacheHelper
import java.io.File
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EncodingAndCacheTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun encodings() {
        assertEquals("aGVsbG8gd29ybGQ=", EncodeUtil.base64Encode("hello world"))
        assertEquals("hello world", EncodeUtil.base64Decode("aGVsbG8gd29ybGQ="))
        assertEquals("a+b%26c", EncodeUtil.urlEncode("a b&c"))
        // On a full URL the query is decoded and re-encoded form-style: %20 becomes '+' and %26
        // stays.
        assertEquals("http://h.example/p?q=a+b%26c", EncodeUtil.urlEncode("http://h.example/p?q=a%20b%26c"))
        assertEquals("a b&c", EncodeUtil.urlDecode("a+b%26c"))
        // The 16-digit MD5 is characters 8 to 23 of the 32-digit one, as the two "abc" digests
        // show.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", EncodeUtil.md5Encode32("abc"))
        assertEquals("3cd24fb0d6963f7d", EncodeUtil.md5Encode16("abc"))
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", EncodeUtil.sha1Encode("abc"))
        assertTrue(EncodeUtil.isBase64("aGVsbG8="))
        // Three characters fail the check, while "+/8=" passes, so '+' and '/' are accepted.
        assertFalse(EncodeUtil.isBase64("abc"))
        assertTrue(EncodeUtil.isBase64("+/8="))
    }

    @Test
    fun desRoundTrips() {
        // A key longer than 8 characters must still round-trip.
        val key = "0123456789abcdefXYZ"
        val enc = EncodeUtil.desEncrypt(key, "plain text")
        assertNotEquals("plain text", enc)
        assertEquals("plain text", EncodeUtil.desDecrypt(key, enc))
        // The byte-array DES also round-trips with an 8-character key.
        assertEquals("raw", String(DES.decrypt(DES.encrypt("raw".toByteArray(), "12345678"), "12345678")))
        // keyed with the app's signature
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signatures =
            arrayOf(Signature("30820122300d06092a864886f70d0101"))
        // The context overloads key the cipher from the app signature set just above.
        val signed = EncodeUtil.desEncrypt(context, "by signature")
        assertTrue(signed.isNotEmpty())
        assertEquals("by signature", EncodeUtil.desDecrypt(context, signed))
    }

    @Test
    fun fileMd5SyncAndAsync() {
        // 5000 bytes counting up, wrapping into negative byte values past 127.
        val file = File(context.cacheDir, "md5.bin").apply { writeBytes(ByteArray(5000) { it.toByte() }) }
        val md5 = EncodeUtil.md5Encode32(file.readBytes())
        assertEquals(md5, EncodeUtil.syncFileMd5Checksum(file))
        assertEquals(md5, EncodeUtil.fileMd5Checksum(file))
        // A missing file gives an empty string, not an exception.
        assertEquals("", EncodeUtil.syncFileMd5Checksum(File(context.cacheDir, "missing")))
        val events = mutableListOf<String>()
        val listener = object : EncodeUtil.ProgressListener {
            override fun onStart(file: File) { events += "start" }
            override fun onProgress(file: File, fraction: Float) { events += "p$fraction" }
            override fun onFinish(file: File, md5: String) { events += "finish:$md5" }
            override fun onError(file: File, e: Throwable) { events += "error" }
        }
        // get() waits for the executor task; idle() then runs the callbacks posted to the main
        // looper, in the order the listener sees them.
        EncodeUtil.asyncFileMd5Checksum(file, listener, Executors.newSingleThreadExecutor(), Handler(Looper.getMainLooper())).get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("start", events.first())
        // The last progress value before finish is 1.0.
        assertEquals("p1.0", events[events.size - 2])
        assertEquals("finish:$md5", events.last())
        // a missing file gives one error and nothing after it
        events.clear()
        EncodeUtil.asyncFileMd5Checksum(File(context.cacheDir, "missing"), listener, Executors.newSingleThreadExecutor(), Handler(Looper.getMainLooper())).get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("error"), events)
        // a file that fails while it is read gives an error and no finish
        events.clear()
        // The file opens but fails while being read, so start comes before the error.
        EncodeUtil.asyncFileMd5Checksum(File("/proc/self/mem"), listener, Executors.newSingleThreadExecutor(), Handler(Looper.getMainLooper())).get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("start", "error"), events)
    }

    @Test
    fun diskCacheMeta() {
        val dir = File(context.cacheDir, "disk").apply { mkdirs() }
        // Version 1, one value per entry, 1 MiB limit.
        val helper = CacheHelper(DiskLruCache.open(dir, 1, 1, 1024 * 1024))
        helper.update("a", "text", true)
        helper.update("b", arrayListOf(1), false)
        val a = helper.getCacheMeta("a")!!
        // The String entry records size -1 and the list entry cacheType 1.
        assertEquals(listOf(-1, 1), listOf(a.size, helper.getCacheMeta("b")!!.cacheType))
        assertTrue(a.base64Encode)
        assertFalse(a.isExpired(60_000))
        // A negative timeout does not expire the entry; after the 5 ms sleep a zero timeout does,
        // while 60 s would not.
        assertFalse(a.isExpired(-1))
        Thread.sleep(5)
        assertTrue(a.isExpired(0))
        helper.remove(a)
        assertNull(helper.getCacheMeta("a"))
        helper.clear()
        // clear() drops every entry, so getAll() is empty.
        assertTrue(helper.getAll().isEmpty())
    }
}
