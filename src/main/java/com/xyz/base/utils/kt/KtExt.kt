/*
 * Provides general Kotlin extension helpers plus a lookup that picks one string out of a JSON list
 * of per-locale texts. localize asks parse for an ordered map of locale keys to text, then walks
 * the requested locales and asks innerLocalize, which tries stricter key matches before looser
 * ones, for each. localeValue wraps localize, turns plain language codes into Locales and never
 * returns null. The other helpers stand alone: Java serialization round trips, runtime-checked
 * casts through takeAs, list-backed iterators and cause-chain unwinding.
 */
package com.xyz.base.utils.kt

import android.os.Build
import com.xyz.base.utils.XIterator
import com.xyz.base.utils.XIteratorImpl
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Kept lowercase so that Locale(FIRST).language still equals it when localize compares the two.
 */
const val FIRST = "first"

/**
 * 延伸方法:判断对象的类是否为clz或其子类
 */
fun <T> Any.isExtendFrom(clz: Class<T>): Boolean {
    // The check uses the receiver's runtime class, so an ArrayList held as Any still matches
    // List::class.java.
    return clz.isAssignableFrom(this.javaClass)
}

/**
 * 延伸方法:为String对象添加新的方法
 */
fun String.singleLine(): String {
    // Line breaks are removed without adding spaces, so "a\r\nb" becomes "ab".
    return replace("\r", "").replace("\n", "")
}


/**
 * 延伸方法:为Serializable对象添加新的方法,将普通对象转换为ByteArray
 * 注意:普通对象必须实现Serializable接口
 */
@Throws(IOException::class)
@Synchronized
fun Serializable.convertToByteArray(): ByteArray {
    // As top-level @Synchronized functions, this and readObjFromByteArray lock the same file-level
    // class, so they never run at the same time.
    val byteArrayOutputStream = ByteArrayOutputStream()
    val objectOS = ObjectOutputStream(byteArrayOutputStream)
    objectOS.writeObject(this)
    objectOS.flush()
    return byteArrayOutputStream.toByteArray()
}

/**
 * 延伸方法:为ByteArray对象添加新的方法
 * 相当于在ByteArray把原Java对象读取出来
 */
@Synchronized
fun ByteArray.readObjFromByteArray(): Serializable? {
    // Any failure while reading gives null, and so does a decoded object that takeAs finds is not
    // Serializable.
    return runCatching { ObjectInputStream(this.inputStream()).run { readObject() } }.getOrNull().takeAs()
}

/**
 * 延伸方法:将对象转换为A类型执行block,返回是否执行成功
 */
fun <A> Any?.runAs(block: (A) -> Unit): Boolean {
    // The cast to an erased A is not checked at runtime, so a wrong type may only fail inside
    // block; any exception from block gives false.
    return runCatching {
        block(this as A)
    }.run {
        isSuccess
    }

}


/**
 * 延伸方法:本地化,按给定的locale顺序从字符串中解析本地化的值
 */
fun String?.localize(
        defaultValue: String? = this,
        vararg arrayOfLocales: Locale = mutableListOf(Locale.getDefault(), Locale("en"), Locale("zh"), Locale(FIRST)).toTypedArray()
): String? {
    // Input that parse can't read gives an empty map, so every locale misses and, by default, the
    // raw string comes back unchanged.
    val map = parse(this)
    arrayOfLocales
            .forEach {
                // The FIRST sentinel ends the search with the first parsed value, or defaultValue
                // on an empty map; locales listed after it are never tried.
                if (it.language == FIRST) {
                    return map.values.firstOrNull() ?: defaultValue
                }
                // With input [{"locale":"en","str":"Hi"}] and locale en-US, the tag "en-US" and
                // the country "US" both miss, the script is blank, and the language "en" matches,
                // giving "Hi".
                val localize = innerLocalize(map, it)
                // A JSON null stored by parse becomes the text "null", so it is skipped here as a
                // miss.
                if (localize != null && "null" != localize) {
                    return localize
                }
            }
    return defaultValue
}

/**
 * 内部实现本地化功能
 */
private fun innerLocalize(map: Map<String, String>, locale: Locale = Locale.getDefault()): String? {
    // Each tier scans the whole map before the next one starts, so an exact key anywhere beats a
    // loose match on an earlier key; within a tier, map order decides.
    return (map
            .toList()
            .firstOrNull { t ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // toLanguageTag is only called from API 21 on; older devices skip this tier
                    // and rely on languageTag in the next one.
                    t.first.equals(locale.toLanguageTag(), ignoreCase = true)
                } else {
                    false
                }
            }
            ?: map
                    .toList()
                    .firstOrNull { t -> t.first.equals(locale.languageTag(), ignoreCase = true) }
            ?: map
                    .toList()
                    .firstOrNull { t -> t.first.equals(locale.country, ignoreCase = true) }
            ?: map
                    .toList()
                    .firstOrNull { t ->
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // A blank script would equal an empty key and be contained in every
                            // key, which is why each script tier checks it first.
                            locale.script.isNotBlank() && t.first.equals(locale.script, ignoreCase = true)
                        } else {
                            false
                        }
                    }
            ?: map
                    .toList()
                    .firstOrNull { t -> t.first.equals(locale.language, ignoreCase = true) }
            ?: map
                    .toList()
                    .firstOrNull { t -> locale.country.isNotBlank() && t.first.endsWith(locale.country, ignoreCase = true) }
            ?: map
                    .toList()
                    .firstOrNull { t -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        locale.script.isNotBlank() && t.first.contains(locale.script, ignoreCase = true)
                    } else {
                        false
                    } }
            ?: map
                    .toList()
                    .firstOrNull { t -> locale.language.isNotBlank() && t.first.startsWith(locale.language, ignoreCase = true) })
            ?.second
}


fun Locale.languageTag(): String {
    // Gives "zh-TW" for Locale("zh","TW") and just "en" when the country is blank; script and
    // variant are left out.
    return this.language + if (this.country.isNotBlank()) "-" + this.country else ""
}

/**
 * 延伸方法:数组集合查询某个元素,找到则返回true,否则返回false
 */
fun <T> Array<T>.containKTX(block: (T) -> Boolean): Boolean {
    return find { block(it) } != null
}

/**
 * 延伸方法:集合查询某个元素,找到则返回true,否则返回false
 */
fun <T> Iterable<T>.containKTX(block: (T) -> Boolean): Boolean {
    return find { block(it) } != null
}

/**
 * 延伸方法:返回第一次调用的闭包返回值,如果没调用就返回null
 */
fun <T, R> Iterable<T>.returnFirstNotNull(block: (index: Int, item: T) -> R?): R? {
    // Elements after the first non-null result are never passed to block.
    forEachIndexed { index, element ->
        val result = block(index, element)
        if (result != null) {
            return result
        }
    }
    return null
}

/**
 * 延伸方法:把对象转换为泛型提供的类型
 */
inline fun <reified T> Any?.takeAs(): T? {
    // Null and values of another type both return null, so callers can't tell the two cases apart.
    return if (this is T) this else null
}

/**
 * 延伸方法:返回集合的迭代器
 * 注意:返回对象为实现类,不安全
 */
@Deprecated(
        message = "返回对象为实现类，不安全",
        replaceWith = ReplaceWith(
                "com.xyz.base.utils.kt.KtExtKt.iteratorX",
                "KtExt.kt"
        )
)
fun <T> Iterable<T>.xIterator(): XIteratorImpl<T> {
    // toList copies the elements when called, so later changes to the source do not reach the
    // iterator.
    return XIteratorImpl(this.toList())
}

/**
 * 延伸方法:返回集合的迭代器
 */
fun <T> Iterable<T>.iteratorX(): XIterator<T> {
    return XIteratorImpl(this.toList())
}


/**
 * 延伸方法:判断对象不为null
 */
fun Any?.isNotNull(): Boolean {
    return !isNull()
}

/**
 * 延伸方法:判断对象为null
 */
fun Any?.isNull(): Boolean {
    return this == null
}

/**
 * 延伸属性:摘取原异常,避免异常被包装,返回exception原始的异常
 */
val Throwable.rootCause: Throwable?
    get() {
        // Starting from cause means a throwable with no cause gives null, not itself; for the
        // chain A→B→C it gives C.
        var rootCause: Throwable? = cause

        while (rootCause?.cause != null) {
            rootCause = rootCause.cause
        }

        return rootCause
    }

/**
 * 延伸方法:将整数转为十六进制字符串,返回十进制数整数对应的十六进制数字字符串
 */
fun Int.toHexString(): String = Integer.toHexString(this)

/**
 * 延伸方法:将整数转为二进制字符串,返回十进制整数对应的二进制数字字符串
 */
fun Int.toBinaryString(): String = Integer.toBinaryString(this)

/**
 * 延伸方法:将整数转为八进制字符串,返回十进制整数对应的八进制数字字符串
 */
fun Int.toOctalString(): String = Integer.toOctalString(this)

/**
 * 延伸方法:资源值本地化
 */
fun String?.localeValue(defaultValue: String? = this, vararg lans: String): String {
    // Passing codes replaces the default order, so the FIRST fallback only applies if "first" is
    // one of them.
    return (if (lans.isEmpty()) {
        localize(defaultValue)
    } else {
        localize(defaultValue, *lans.map {
            Locale(it)
        }.toTypedArray()
        )
    }) ?: defaultValue ?: ""
}

/**
 * 延伸方法:截取一定的字符
 */
fun String?.maxLine(max: Int = 1000): String? {
    // For a 1500-char string this returns the first 1000 chars; null and shorter strings pass
    // through as they are.
    return if (!isNullOrEmpty() && length > max) subSequence(0, max).toString() else this
}

/**
 * 解析字符串中的本地化资源
 */
private fun parse(s: String?): MutableMap<String, String> {
    // Insertion order matters, because innerLocalize and the FIRST fallback both take the first
    // match in map order.
    val map = LinkedHashMap<String, String>()
    // Non-array input gives an empty array; elements that are not objects become empty objects and
    // are filtered out.
    val list = runCatching { JSONArray(s) }.getOrNull() ?: JSONArray()
    val jsons: MutableList<JSONObject> =
            MutableList(list.length()) {
                runCatching { list.getJSONObject(it) }.getOrNull() ?: JSONObject()
            }

    jsons
            .asSequence()
            .filter {
                it.has("locale")
                        && it.has("str")
            }
            .forEach {
                val obj = it.get("str")
                val key = it.getString("locale")
                // For key "zh" with str ["A","B(台)"], this yields zh=A and zh-TW=B(台); only the
                // first unmarked element is kept under the plain key.
                if (obj is JSONArray && obj.length() > 0) {
                    val len = obj.length()
                    repeat(len) {
                        val element = obj.get(it).toString()
                        when {
                            element.contains("([(\\[].*[港].*[)\\]])".toRegex()) -> {
                                map.put("$key-hk", element)
                            }
                            element.contains("([(\\[].*[台].*[)\\]])".toRegex()) -> {
                                map.put("$key-TW", element)
                            }
                            else -> {
                                if (!map.containsKey(key))
                                    map.put(key, element)
                            }
                        }
                    }
                } else {
                    // This overwrites any earlier entry for the same key; an empty array is stored
                    // as "[]".
                    map.put(key, obj.toString())
                }
            }
    // The object form {"en":"Hi"} is read after the array form; keys found here overwrite entries
    // with the same key.
    val json = runCatching { JSONObject(s) }.getOrNull() ?: JSONObject()
    val keys = json.keys()
    while (keys.hasNext()) {
        val key = keys.next()
        json.get(key)
                ?.toString()
                ?.run {
                    map.put(key, this)
                }
    }
    return map
}
