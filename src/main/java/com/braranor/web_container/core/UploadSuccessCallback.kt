/*
 * Parses an upload server reply and reports it to the page through an XSBridge callback keyed by
 * the request id. Only a reply with code 1001 and a non-empty data list counts as success. In that
 * case its first entry, together with the file name and size, goes back as JSON. Other parsed
 * replies go back raw with status:false, and replies that cannot be parsed go back as a quoted
 * message.
 */
package com.braranor.web_container.core

import android.util.Log

import com.blankj.utilcode.util.GsonUtils
import com.braranor.web_container.bean.JsCallJavaDataFormat
import com.braranor.web_container.bean.UploadFileEntity
import com.braranor.web_container.bean.UploadSuccessBean

/**
 * Handles upload success response and forwards it to Web.
 */
internal class UploadSuccessCallback(
    private val data: JsCallJavaDataFormat,
    private val fragment: WebPageFragment,
) : (String, String, Long) -> Unit {
    override fun invoke(resStr: String, fileName: String, fileSize: Long) {
        try {
            val bean = GsonUtils.fromJson(
                resStr,
                UploadSuccessBean::class.java
            )
            val res = bean.data
            // Example: code 1001 with a data list of two entries succeeds and sends back only the
            // first entry. Code 1001 with an empty or missing data list falls to the failure
            // branch.
            if (bean.code == 1001 && res != null && res.isNotEmpty()) {
                Log.d("uploadTag", "上传成功res->" + res.toString())
                val resPath = res[0]
                // The server's path is joined with the caller-supplied name and size, since the
                // reply carries only the stored path.
                val resData = UploadFileEntity(resPath, fileName, fileSize)
                val resDataStr = GsonUtils.toJson(resData)
                val js = "XSBridge.Core.callbackJs({" +
                        "id:${data.id}, " +
                        "status:true, " +
                        "args:$resDataStr})"
                fragment.mWebView.javaCallJs(js)
                fragment.log("javaCallJs---> $js")
            } else {
                val js = "XSBridge.Core.callbackJs({" +
                        "id:${data.id}, " +
                        "status:false, " +
                        "args:$resStr})"
                fragment.mWebView.javaCallJs(js)
            }
        } catch (e: Exception) {
            // The reply is not JSON (e.g. an error page), so it goes to the page as a quoted message.
            val jsResult = "XSBridge.Core.callbackJs({" +
                    "id:${data.id}, " +
                    "status:false, " +
                    "args:{msg:${GsonUtils.toJson(resStr)}}})"
            fragment.mWebView.javaCallJs(jsResult)
        }
    }
}
