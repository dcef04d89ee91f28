/*
 * Compares dot-separated numeric versions one segment at a time from the left, returning at the
 * first segment that differs.
 */
package com.talderex.lib_offline_res_match.util

object VersionCompareUtil {
    /**
     * @return 1:ver1>ver2 , 0:ver1=ver2 ,-1:ver1<ver2 , -10086:解析失败
     */
    fun compareVersion(ver1: String, ver2: String): Int {
        val vals1: List<String> = ver1.split(".")
        val vals2: List<String> = ver2.split(".")
        // A segment that is not an integer, such as "2a", throws NumberFormatException and makes
        // the result -10086.
        return try {
            var i = 0
            // The shorter version counts as padded with 0 segments: "1.2.1" > "1.2", "1.2" < "1.2.3",
            // "1.2" equals "1.2.0".
            for (val1 in vals1 + List((vals2.size - vals1.size).coerceAtLeast(0)) { "0" }) {
                // Leading zeros are ignored by toInt, so "1.01" and "1.1" compare as equal.
                val v1 = val1.toInt()
                val v2 = vals2.getOrElse(i) { "0" }.toInt()
                if (v1 < v2) {
                    return -1
                } else if (v1 > v2) {
                    return 1
                }
                i++
            }
            0
        } catch (e: Exception) {
            e.printStackTrace()
            -10086
        }
    }
    
    //test
    @JvmStatic
    fun main(args: Array<String>) {
        // The first segments are equal and 2 > 1 in the second, so this prints "res:1".
        val s = "res:" + compareVersion("2.2.8", "2.1.8")
        print(s)
    }
}
