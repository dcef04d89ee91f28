/*
 * Holds the camera options parsed from JSON, with constructor defaults used when the caller falls
 * back to a fresh instance.
 */
package com.braranor.web_container.page

import com.blankj.utilcode.util.GsonUtils

class CameraBean(
        // photo or video; anything else allows both
        val type: String = "",
        val videoMaxSecond: Int = 20,
        val quality: String = "low"
) {
    companion object {
        fun parse(jsonStr: String): CameraBean? {
            // Malformed JSON or any other parse error returns null instead of throwing, and
            // CameraActivity then uses a default bean.
            return try {
                GsonUtils.fromJson(jsonStr, CameraBean::class.java)
            } catch (e: Throwable) {
                null
            }
        }
    }

    /**
     * Returns multi-line text, and trimIndent removes the shared leading indentation.
     */
    override fun toString(): String {
        return """
            type:$type
            videoMaxSecond:$videoMaxSecond,
            quality:$quality
        """.trimIndent()

    }
}
