/*
 * Wraps the platform and JDK codecs and digests behind string-in, string-out helpers for Base64,
 * URL encoding, MD5, SHA-1 and DES, with hashes always returned as lowercase hex built two
 * characters per byte. The DES helpers take their key either from a given string or from the app's
 * own package signature via PackageUtils. Three file MD5 variants differ in how they read: all at
 * once, streamed on the caller's thread, or streamed on an executor with progress posted to a
 * Handler through ProgressListener.
 */
package com.xyz.base.utils

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.util.Base64
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.Charset
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future

object EncodeUtil {
    //--------------------------------Base64--------------------------------

    /**
     * base64编码基类
     * 使用 {@link Base64#NO_WRAP}，结果去除首尾空白
     */
    fun base64Encode(input: String): String {
        // Bytes come from the platform default charset, and NO_WRAP keeps the output on one line.
        return Base64.encode(input.toByteArray(), Base64.NO_WRAP).toString(charset("utf-8")).trim()
    }

    /**
     * base64解码基类
     * 使用 {@link Base64#DEFAULT}，结果去除首尾空白
     */
    fun base64Decode(input: String): String {
        // DEFAULT tolerates line breaks in the input, so wrapped Base64 decodes too; the trim also
        // strips whitespace from the decoded text itself.
        return Base64.decode(input.toByteArray(), Base64.DEFAULT).toString(charset("utf-8")).trim()
    }


    /**
     * url编码基类
     */
    fun urlEncode(input: String): String {
        val scheme = Uri.parse(input).scheme ?: return URLEncoder.encode(input, Charsets.UTF_8.name())
        return scheme + "://" + Uri.parse(input).authority + Uri.parse(input).path + "?" +
                Uri.parse(input).queryParameterNames.joinToString("&") {
                    "$it=${Uri.parse(input).getQueryParameter(it)?.let { it ->
                        URLEncoder.encode(it, Charset.defaultCharset().name())
                    }}"
                }
    }

    /**
     * url解码基类
     */
    fun urlDecode(input: String): String {
        return URLDecoder.decode(input, Charsets.UTF_8.name())
    }

    /**
     * md5加密
     * 32 bit
     */
    fun md5Encode32(input: String): String {
        // Each digest byte becomes two hex digits, so the 16-byte MD5 always gives 32 characters.
        return MessageDigest.getInstance("md5").digest(input.toByteArray()).joinToString("") { String.format("%02x", it) }
    }

    fun md5Encode32(input: ByteArray): String {
        return MessageDigest.getInstance("md5").digest(input).joinToString("") { String.format("%02x", it) }
    }

    /**
     * md5加密
     * 16 bit
     */
    fun md5Encode16(input: String): String {
        // The range 8..23 keeps the middle 16 of the 32 hex characters, i.e. digest bytes 4 to 11.
        return md5Encode32(input).substring(8..23)
    }
    fun md5Encode16(input: ByteArray): String {
        return md5Encode32(input).substring(8..23)
    }


    /**
     * sha1加密
     */
    fun sha1Encode(input: String): String {
        // "sha" resolves to SHA-1 in the JDK, giving 20 bytes and 40 hex characters.
        return MessageDigest.getInstance("sha").digest(input.toByteArray()).joinToString("") { String.format("%02x", it) }
    }



    /**
     * des加密
     * 以当前应用的签名作为密钥
     */
    fun desEncrypt(context: Context, input: String): String {
        return desEncrypt(PackageUtils.getPackageSignature(context, context.packageName), input)
    }

    /**
     * des解密
     * 以当前应用的签名作为密钥
     */
    fun desDecrypt(context: Context, input: String): String {
        return desDecrypt(PackageUtils.getPackageSignature(context, context.packageName), input)
    }
    /**
     * des加密
     * [key] 截取为8的倍数长度后使用
     */
    fun desEncrypt(key: String, input: String): String {
        // The key is cut down to a multiple of 8 characters (20 becomes 16). Each output byte plus
        // 255 falls in 127..382, so every byte is written as exactly three digits.
        return DES.encrypt(input.toByteArray(), key.substring(0, key.length / 8 * 8)).joinToString("") { (it + 255).toString() }
    }

    /**
     * des解密
     * [key] 截取为8的倍数长度后使用
     */
    fun desDecrypt(key: String, input: String): String {
        // This reverses desEncrypt: the input is split into three-character groups, and 255 is
        // subtracted from each before it is turned back into a byte.
        return DES.decrypt((0 until input.length / 3).map { it * 3 }.map { input.substring(it, it+3).trim().toInt() }
            .map { (it - 255).toByte() }.toByteArray(), key.substring(0, key.length / 8 * 8)).toString(Charset.defaultCharset())
    }

    //--------------------------------文件相关--------------------------------
    /**
     * 计算文件MD5校验和 (异步)
     * [progressListener] .onStart(File)  .onProgress(File, Float:progress)  .onFinish(File, String:md5)  .onError(File, Throwable)
     * [handler] 回调所在线程
     */
    fun asyncFileMd5Checksum(
        file: File,
        progressListener: ProgressListener,
        executorService: ExecutorService,
        handler: Handler
    ): Future<*> {
        // Every callback is posted to the handler rather than called on the executor thread. An
        // error ends the task without onFinish.
        return executorService.submit {
            if (!file.isFile || !file.exists()) {
                handler.post { progressListener.onError(file, FileNotFoundException()) }
                return@submit
            }
            var fis: FileInputStream? = null
            val md5Hash = StringBuilder()
            handler.post { progressListener.onStart(file) }
            val buffer = ByteArray(1024)
            var progress = 0.0F
            var currentLength: Long = 0
            try {
                val fileLength = file.length()
                val messageDigest = MessageDigest.getInstance("MD5")
                fis = FileInputStream(file)
                while (true) {
                    val read = fis.read(buffer)
                    if (read == -1) break
                    messageDigest.update(buffer, 0, read)
                    currentLength += read
                    // Fraction of bytes read so far; a 200 KB file read in 1 KB chunks moves by
                    // 0.005 per read.
                    val p = currentLength * 1.0f / fileLength
                    // Progress is posted at most once per 1% step, with the final 1.0 always
                    // posted.
                    if (p == 0.0F || p - progress >= 1 * 0.01F || p == 1.0F) {
                        handler.post { progressListener.onProgress(file, p) }
                        progress = p
                    }
                }
                md5Hash.append(messageDigest.digest().joinToString("") { String.format("%02x", it) })
            } catch (e: Exception) {
                handler.post { progressListener.onError(file, e) }
                e.printStackTrace()
                return@submit
            } finally {
                try {
                    fis?.close()
                } catch (e: IOException) {
                    handler.post { progressListener.onError(file, e) }
                    e.printStackTrace()
                }
            }
            handler.post { progressListener.onFinish(file, md5Hash.toString()) }
        }
    }

    /**
     * 计算文件MD5校验和
     */
    fun fileMd5Checksum(file: File): String {
        // The whole file is loaded into memory before hashing, and a missing file yields an empty
        // string.
        return if (!file.exists()) "" else file.readBytes().let { MessageDigest.getInstance("MD5").digest(it) }.joinToString("") { String.format("%02x", it) }
    }

    /**
     * 计算文件MD5校验和 (同步)
     */
    fun syncFileMd5Checksum(
        file: File,
    ): String {
        // Unlike the async variant, failures are not reported: a missing file or any exception
        // returns "", because the builder stays empty.
        if (!file.isFile || !file.exists()) return ""
        var fis: FileInputStream? = null
        val md5Hash = StringBuilder()
        val buffer = ByteArray(1024)
        try {
            val messageDigest = MessageDigest.getInstance("MD5")
            fis = FileInputStream(file)
            while (true) {
                val read = fis.read(buffer)
                if (read == -1) break
                messageDigest.update(buffer, 0, read)
            }
            md5Hash.append(messageDigest.digest().joinToString("") { String.format("%02x", it) })
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                fis?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return md5Hash.toString()
    }


    /**
     * 是否是base64
     */
    fun isBase64(str: String): Boolean {
        // The length check alone rejects "abc"; "QUJD" passes and then goes to the character
        // check.
        if (str.length % 4 != 0) return false // base64 长度是 4 的倍数
        return try {
            // Upper-casing each character lets lowercase letters pass the A..Z test, and '=' is
            // accepted in any position.
            str.all { it.uppercaseChar() in '0'..'9' || it.uppercaseChar() in 'A'..'Z' || it == '+' || it == '/' || it == '=' }
        } catch (e: Exception) {
            true
        }
    }

    /**
     * 文件校验监听器
     * [onStart]开始
     * [onProgress]进度
     * [onFinish]成功
     * [onError]失败
     */
    interface ProgressListener {
        /**
         * Posted once, after the existence check and before reading starts.
         */
        fun onStart(file: File)
        /**
         * fraction is bytes read divided by file length, in 0..1.
         */
        fun onProgress(file: File, fraction: Float)
        /**
         * md5 is the 32-character lowercase hex digest.
         */
        fun onFinish(file: File, md5: String)
        fun onError(file: File, e: Throwable)
    }
}
