/*
 * Holds the radius passed to the map page as JSON; parse turns any Gson failure into null so
 * MapActivity falls back to its default.
 */
package com.braranor.web_container.page.map

import com.blankj.utilcode.util.GsonUtils

class SelectMapPointBean(val radius: String) {

    override fun toString(): String {
        return """
            radius:$radius
        """.trimIndent()
    }

    companion object {
        fun parse(jsonStr: String): SelectMapPointBean? {
            return try {
                // Radius stays a string here; MapActivity converts it to a number.
                GsonUtils.fromJson(jsonStr, SelectMapPointBean::class.java)
            } catch (e: Throwable) {
                null
            }
        }
    }
}
