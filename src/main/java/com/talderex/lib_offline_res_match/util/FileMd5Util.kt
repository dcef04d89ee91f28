/*
 * Streams a file through MD5 in 8 KB chunks, so large files are never read whole into memory.
 */
package com.talderex.lib_offline_res_match.util

import java.io.File
import java.security.MessageDigest

object FileMd5Util {
    /**
     * 文件内容的 md5，小写十六进制；读取失败返回 null
     */
    fun getFileMD5(file: File): String? = try {
        val md = MessageDigest.getInstance("MD5")
        file.inputStream().use { input ->
            val buf = ByteArray(8192)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        // %02x on a Kotlin Byte prints two hex digits; for example, -1 becomes ff.
        md.digest().joinToString("") { "%02x".format(it) }
    } catch (e: Exception) {
        null
    }
}
