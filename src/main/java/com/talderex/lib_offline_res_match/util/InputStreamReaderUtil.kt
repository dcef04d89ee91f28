/*
 * Reads a whole stream as UTF-8 text, closes it, and returns null if any exception occurs.
 */
package com.talderex.lib_offline_res_match.util

import java.io.InputStream

object InputStreamReaderUtil {
    /**
     * 以 UTF-8 读出全部内容并关闭流；失败返回 null
     */
    fun readDataFromInputStream(input: InputStream): String? = try {
        input.bufferedReader(Charsets.UTF_8).use { it.readText() }
    } catch (e: Exception) {
        null
    }
}
