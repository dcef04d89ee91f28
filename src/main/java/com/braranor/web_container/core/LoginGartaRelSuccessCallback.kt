/*
 * Reports a success to the page by running an XSBridge callback with the request id and
 * status:true. The result is spliced in unquoted, so it must already be a JavaScript value such as
 * a JSON object.
 */
package com.braranor.web_container.core

import com.braranor.web_container.bean.JsCallJavaDataFormat

/**
 * Sends login phone result back to web when succeeded.
 */
internal class LoginGartaRelSuccessCallback(
    private val data: JsCallJavaDataFormat,
    private val fragment: WebPageFragment,
) : (String) -> Unit {
    override fun invoke(result: String) {
        val js = "XSBridge.Core.callbackJs({" +
                "id:${data.id}, " +
                "status:true, " +
                "args:$result})"
        fragment.mWebView.javaCallJs(js)
    }
}
