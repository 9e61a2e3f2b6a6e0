/*
 * Keeps a metadata index for entries stored in a DiskLruCache, held in the single entry
 * "cache_meta_data" as text with one hashedKey:meta line per item. Each change reads the whole map
 * with getAll, edits it, then rewrites and flushes it through flush. Keys are stored in the MD5
 * form from getStoreKey.
 */
package com.xyz.base.utils.diskcache

import android.graphics.Bitmap
import androidx.core.graphics.BitmapCompat
import com.jakewharton.disklrucache.DiskLruCache
import com.xyz.base.utils.EncodeUtil
import java.io.IOException
import java.io.Serializable

@Suppress("WeakerAccess", "MemberVisibilityCanBePrivate")
class CacheHelper(private val diskLruCache: DiskLruCache) : Serializable {
    companion object {
        private const val serialVersionUID = 20190419L
    }

    class CacheMeta(private val metaStr: String) {

        /**
         * Builds "time|byteCount|base64Encode|type": byteCount is the allocation size for a Bitmap
         * and -1 otherwise, and type is 2 for Bitmap, 1 for Serializable and 0 otherwise, so a
         * String gives "t|-1|false|1".
         */
        constructor(value: Any, base64Encode: Boolean) : this(
            buildString {
                append(System.currentTimeMillis())
                append('|')
                append(if (value is Bitmap) BitmapCompat.getAllocationByteCount(value) else -1)
                append('|')
                append(base64Encode)
                append('|')
                append(
                    when (value) {
                        is Bitmap -> 2
                        is Serializable -> 1
                        else -> 0
                    }
                )
            }
        )

        /**
         * Each getter reparses metaStr and throws if it has fewer than four parts or a non-numeric
         * field.
         */
        private val parts: List<String> get() = metaStr.split("|")

        val t: Long get() = parts[0].toLong()

        val size: Int get() = parts[1].toInt()

        val base64Encode: Boolean get() = parts[2].toBoolean()

        val cacheType: Int get() = parts[3].toInt()

        /**
         * A negative expire means the entry never expires.
         */
        fun isExpired(expire: Long) =
            System.currentTimeMillis() - t > expire && expire >= 0

        override fun equals(other: Any?): Boolean = other is CacheMeta && other.metaStr == metaStr

        override fun toString(): String {
            return metaStr
        }

        override fun hashCode(): Int = metaStr.hashCode()
    }

    @Throws(IOException::class)
    fun getAll(): Map<String, CacheMeta> {
        if (diskLruCache.isClosed) {
            return mapOf()
        }

        // Lines without exactly one colon are dropped, and a later duplicate key overwrites an
        // earlier one.
        return diskLruCache.get("cache_meta_data")?.getString(0)?.let { str ->
            str.split("\n").asSequence().map { it.trim() }.map { it.split(":") }.filter { it.size == 2 }
                .associate { it[0] to CacheMeta(it[1]) }
        } ?: mapOf()
    }

    @Throws(IOException::class)
    private fun flush(all: Map<String, CacheMeta>) {
        val s = all.toList().joinToString("\n") { "${it.first}:${it.second}" }
        // edit returns null while another edit of the entry is open; the rewrite is then skipped
        // but flush still runs.
        diskLruCache.edit("cache_meta_data")?.apply {
            set(0, "$s\n")
            commit()
        }
        diskLruCache.flush()
    }

    @Throws(IOException::class)
    fun update(key: String, value: Any, base64Encode: Boolean) {
        val map = getAll().toMutableMap()
        val cache = CacheMeta(value, base64Encode)
        map[getStoreKey(key)] = cache
        flush(map)
    }

    @Throws(IOException::class)
    fun getCacheMeta(key: String): CacheMeta? = getAll()[getStoreKey(key)]

    @Throws(IOException::class)
    fun remove(cacheMeta: CacheMeta) {
        val map = getAll().toMutableMap()
        // Removes every key whose meta matches, since equality compares the whole metaStr.
        map.filter { it.value == cacheMeta }.keys.forEach {
            map.remove(it)
        }
        flush(map)
    }

    @Throws(IOException::class)
    fun clear() {
        flush(mapOf())
    }

    fun getStoreKey(key: String): String = EncodeUtil.md5Encode32(key)
}
