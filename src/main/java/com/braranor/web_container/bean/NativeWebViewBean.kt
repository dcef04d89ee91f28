/*
 * Describes a web page to open, with defaults for every field except username and url. parse
 * builds one from a JSON string and returns null on any failure instead of throwing.
 */
package com.braranor.web_container.bean

import com.blankj.utilcode.util.GsonUtils
import com.braranor.web_container.core.WebPageStyle

class NativeWebViewBean(
    val username: String,
    val url: String,
    val style: Int = WebPageStyle.NAVIGATION.value,
    val htmlContent: String = "",
    val statueBarDark: Boolean = true,
    val disablePopGesture: Boolean = false
) {

    /**
     * Prints only username, url and style, one per line, each ending with a comma.
     */
    override fun toString(): String {
        return """
            username:$username,
            url:$url,
            style:$style,
        """.trimIndent()
    }

    companion object {
        /**
         * Any Throwable from GsonUtils.fromJson, Errors included, becomes a null result rather than
         * propagating.
         */
        fun parse(jsonStr: String): NativeWebViewBean? {
            return try {
                GsonUtils.fromJson(
                    jsonStr,
                    NativeWebViewBean::class.java
                )
            } catch (e: Throwable) {
                null
            }
        }
    }
}
