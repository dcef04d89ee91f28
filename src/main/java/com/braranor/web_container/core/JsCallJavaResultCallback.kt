/*
 * Wraps a native function's string result in an XSBridge callback script keyed by the request id,
 * and runs it in the fragment's WebView.
 */
package com.braranor.web_container.core

import android.text.TextUtils

import com.braranor.web_container.bean.JsCallJavaDataFormat

/**
 * Converts a JS result into a JS callback script and sends it back.
 */
internal class JsCallJavaResultCallback(
    private val data: JsCallJavaDataFormat,
    private val fragment: WebPageFragment,
) : (String) -> Unit {
    override fun invoke(functionRes: String) {
        // Status checks only for emptiness while args checks for blankness, so a whitespace-only
        // result gives status:true with args {}.
        val status = !TextUtils.isEmpty(functionRes)
        val safeRes = if (functionRes.isBlank()) "{}" else functionRes
        val resultStrDefault = "XSBridge.Core.callbackJs({" +
                "id:${data.id}, " +
                "status:${status}, " +
                "args:${safeRes}})"
        fragment.mWebView.javaCallJs(resultStrDefault)
    }
}
