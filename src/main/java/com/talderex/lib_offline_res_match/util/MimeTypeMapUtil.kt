/*
 * Maps a file extension, including its leading dot, to a MIME type, with a fixed starting set and
 * more added at runtime.
 */
package com.talderex.lib_offline_res_match.util

object MimeTypeMapUtil {
    private val map: MutableMap<String, String> by lazy {
        mutableMapOf(
            //后缀作为key
            ".js" to "application/x-javascript",
            ".css" to "text/css",
            ".png" to "image/png",
            ".json" to "application/json",
            ".wasm" to "application/wasm",
            ".html" to "text/html",
            ".ttf" to "font/ttf",
            ".otf" to "application/octet-stream"
        )
    }

    /**
     * Replaces any existing mapping for the same key. The dot is required, e.g. ".svg".
     */
    fun addRule(fileExtWithDot: String, mimeType: String) {
        map[fileExtWithDot] = mimeType
    }

    /**
     * Exact, case-sensitive lookup. Returns null for unknown extensions.
     */
    fun get(key: String): String? {
        return map[key]
    }
}
