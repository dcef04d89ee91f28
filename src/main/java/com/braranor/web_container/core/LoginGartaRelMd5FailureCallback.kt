/*
 * Reports an md5 failure to the page through an XSBridge callback with the request id and
 * status:false. The result is inserted unquoted, so it must already be a JavaScript value such as
 * a JSON object.
 */
package com.braranor.web_container.core

import com.braranor.web_container.bean.JsCallJavaDataFormat

/**
 * Sends md5 login phone error back to web when failed.
 */
internal class LoginGartaRelMd5FailureCallback(
    private val data: JsCallJavaDataFormat,
    private val fragment: WebPageFragment,
) : (String) -> Unit {
    override fun invoke(result: String) {
        val js = "XSBridge.Core.callbackJs({" +
                "id:${data.id}, " +
                "status:false, " +
                "args:$result})"
        fragment.mWebView.javaCallJs(js)
    }
}
