/*
 * Encrypts and decrypts byte arrays with DES. The key is built by DESKeySpec from the UTF-8 bytes
 * of the password, which must be at least 8 bytes long, and only the first 8 are used.
 * Cipher.getInstance("DES") takes the provider's default mode and padding, so both sides must run
 * with the same default. encrypt returns an empty array on failure, while decrypt throws. main
 * does a round trip, writing the ciphertext as fixed-width decimal text.
 */
package com.xyz.base.utils

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec

object DES {


    @JvmStatic
    fun main(args: Array<String>) {
        val str = "/**\n" +
                " * DES加密介绍\n" +
                " * DES是一种对称加密算法，所谓对称加密算法即：加密和解密使用相同密钥的算法。DES加密算法出自IBM的研究，\n" +
                " * 后来被美国政府正式采用，之后开始广泛流传，但是近些年使用越来越少，因为DES使用56位密钥，以现代计算能力，\n" +
                " * 24小时内即可被破解。虽然如此，在某些简单应用中，我们还是可以使用DES加密算法，本文简单讲解DES的JAVA实现\n" +
                " * 。\n" +
                " * 注意：DES加密和解密过程中，密钥长度都必须是8的倍数\n" +
                " */"
        val password = "88888888"

        // each byte is shifted by 255 so that it always takes three digits
        val buf = encrypt(str.encodeToByteArray(), password).joinToString(separator = "") {
            "%3d".format(it + 255)
        }
        println("加密后：$buf")

        // Decoding cuts the text into 3-character groups, one per ciphertext byte.
        val indices = IntArray(buf.length / 3) { it }
        val collect = indices.map { buf.substring(it * 3, it * 3 + 3).trim().toInt() }
        // Subtracting 255 undoes the shift, so "252" gives back -3.
        val decryptBuf = collect.map { (it - 255).toByte() }.toByteArray()

        val decryptStr = String(decrypt(decryptBuf, password))
        println("解密后：$decryptStr")


    }

    /**
     * 加密
     *
     * @param datasource
     * byte[]
     * @param password
     * String
     * @return byte[]
     */
    fun encrypt(datasource: ByteArray, password: String): ByteArray {
        // Any failure, such as a password shorter than 8 bytes, is printed and turns into an empty
        // result instead of an exception.
        try {
            val random = SecureRandom()
            val desKey = DESKeySpec(password.encodeToByteArray())
            // 创建一个密匙工厂，然后用它把DESKeySpec转换成
            // 一个SecretKey对象
            val keyFactory = SecretKeyFactory.getInstance("DES")
            val securekey = keyFactory.generateSecret(desKey)
            // Cipher对象实际完成加密操作
            val cipher = Cipher.getInstance("DES")
            // 用密匙初始化Cipher对象
            cipher.init(Cipher.ENCRYPT_MODE, securekey, random)
            // 现在，获取数据并加密
            // 正式执行加密操作
            return cipher.doFinal(datasource)
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        return byteArrayOf()
    }

    /**
     * 解密
     *
     * @param src
     * byte[]
     * @param password
     * String
     * @return byte[]
     * @throws Exception
     */
    fun decrypt(src: ByteArray, password: String): ByteArray {
        // DES算法要求有一个可信任的随机数源
        val random = SecureRandom()
        // 创建一个DESKeySpec对象
        val desKey = DESKeySpec(password.encodeToByteArray())
        // 创建一个密匙工厂
        val keyFactory = SecretKeyFactory.getInstance("DES")
        // 将DESKeySpec对象转换成SecretKey对象
        val securekey = keyFactory.generateSecret(desKey)
        // Cipher对象实际完成解密操作
        val cipher = Cipher.getInstance("DES")
        // 用密匙初始化Cipher对象
        cipher.init(Cipher.DECRYPT_MODE, securekey, random)
        // Throws on a short password or on input that is not a complete ciphertext made with this
        // key.
        return cipher.doFinal(src)
    }

}
