/*
 * Returns a JavaScript snippet that wraps XMLHttpRequest so that each request the page sends
 * carries an "X-Feature-Tag" header set to the saved request key.
 */
package com.ixmeto.mixture.comm

import android.text.TextUtils
import com.blankj.utilcode.util.SPUtils

/**
 *  请求key
 */
object RequestKeyScriptProvider : () -> String {

    override fun invoke(): String {
        val sp = SPUtils.getInstance()
        val requestKey = sp.getString("KEY_REQUEST_KEY", "")
        // With no saved key the result is an empty string, and no wrapping takes place.
        if (TextUtils.isEmpty(requestKey)) return ""
        // The wrapper patches send on each new request object, so the header is set just before
        // the original send runs.
        return """         
var oldXMLHttpRequest=XMLHttpRequest;window.XMLHttpRequest=function(){var actual=new oldXMLHttpRequest();var self=this;this.send=null;var onSend=actual.send;actual.send=function(){console.log("!!!!!!!!!!!!!!!!");actual.setRequestHeader("X-Feature-Tag","$requestKey");onSend.apply(this,arguments)};return actual};
                """
    }
}
