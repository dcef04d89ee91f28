package com.braranor.web_container.core

import android.util.Log

import com.braranor.web_container.bean.JsCallJavaDataFormat

/**
 * Handles upload failure response and forwards it to Web.
 */
internal class UploadFailureCallback(
    private val data: JsCallJavaDataFormat,
    private val fragment: WebPageFragment,
) : (String) -> Unit {
    override fun invoke(err: String) {
        Log.d("uploadTag", "上传失败:$err")
        // Escape the message so it stays inside the single-quoted JS string.
        val safeErr = err.replace("\\", "\\\\").replace("'", "\\'")
            .replace("\n", "\\n").replace("\r", "\\r")
        val jsResult = "XSBridge.Core.callbackJs({" +
                "id:${data.id}, " +
                "status:false, " +
                "args:{msg:'$safeErr'}})"
        fragment.mWebView.javaCallJs(jsResult)
        fragment.log("javaCallJs---> $jsResult")
    }
}
