/*
 * Turns the outcome of an OkHttp call into an XSBridge callback for the page, keyed by the request
 * id.
 */
package com.braranor.web_container.core

import com.braranor.web_container.bean.JsCallJavaDataFormat

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import java.io.IOException

/**
 * Callback for send request actions.
 */
class SendRequestCallback(
    private val data: JsCallJavaDataFormat,
    private val fragment: WebPageFragment,
) : Callback {
    /**
     * A transport failure, where no response arrived at all, is reported with status:false and an
     * empty args object.
     */
    override fun onFailure(call: Call, e: IOException) {
        val js = "XSBridge.Core.callbackJs({" +
                "id:${data.id}, " +
                "status:false, " +
                "args:{}})"
        fragment.mWebView.javaCallJs(js)
    }

    override fun onResponse(call: Call, response: Response) {
        val res = response.body?.string() ?: ""
        // Any response that arrives, whatever its HTTP code, gives status:true. A blank or missing
        // body becomes {} so that args stays a valid expression.
        var safeRes = if (res.isBlank()) "{}" else res
        val js = "XSBridge.Core.callbackJs({" +
                "id:${data.id}, " +
                "status:true, " +
                "args:${safeRes}})"
        fragment.mWebView.javaCallJs(js)
    }
}
