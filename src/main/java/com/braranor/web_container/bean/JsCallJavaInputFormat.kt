/*
 * Holds three strings, of which only textContent can change after construction.
 */
package com.braranor.web_container.bean

data class JsCallJavaInputFormat(
    val needNativeInput: String,
    var textContent: String,
    val dataTypeAuthor: String
)
