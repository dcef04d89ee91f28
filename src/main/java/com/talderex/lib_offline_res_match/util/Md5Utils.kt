/*
 * Hashes UTF-8 text with MD5 and writes each digest byte as two lowercase hex digits.
 */
package com.talderex.lib_offline_res_match.util

import java.security.MessageDigest

object Md5Utils {
    /**
     * 字符串（UTF-8）的 md5，小写十六进制
     */
    fun getMD5(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
}
