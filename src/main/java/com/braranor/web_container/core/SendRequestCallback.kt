package com.braranor.web_container.core

import com.braranor.web_container.bean.JsCallJavaDataFormat

import i.f_2
import i.g0
import i.g_2

import java.io.IOException

/**
 * Callback for send request actions.
 */
class SendRequestCallback(
    private val data: JsCallJavaDataFormat,
    private val fragment: WebPageFragment,
) : g_2 {
    override fun onFailure(call: f_2, e: IOException) {
        val js = "XSBridge.Core.callbackJs({" +
                "id:${data.id}, " +
                "status:false, " +
                "args:{}})"
        fragment.mWebView.javaCallJs(js)
    }

    override fun onResponse(call: f_2, response: g0) {
        val res = response.a()?.j() ?: ""
        var safeRes = if (h.j0.g_2.p(res)) "{}" else res
        val js = "XSBridge.Core.callbackJs({" +
                "id:${data.id}, " +
                "status:true, " +
                "args:${safeRes}})"
        fragment.mWebView.javaCallJs(js)
    }
}
