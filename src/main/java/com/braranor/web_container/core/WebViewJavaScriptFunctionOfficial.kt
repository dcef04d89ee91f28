/*
 * Declares one postMessage callback taking a nullable string, whose implementations may throw
 * IOException or JSONException.
 */
package com.braranor.web_container.core

import org.json.JSONException
import java.io.IOException

interface WebViewJavaScriptFunctionOfficial {
    @Throws(IOException::class, JSONException::class)
    fun postMessage(msg: String?)
}
