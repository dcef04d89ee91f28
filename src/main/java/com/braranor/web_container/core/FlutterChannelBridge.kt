/*
 * Receives messages that page JavaScript posts through a WebView interface and hands them to a
 * channel handler on the main thread, as a map with the bridge name and the body.
 */
package com.braranor.web_container.core

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface

import java.util.HashMap

/**
 * Bridge object used by WebView to route messages to Flutter.
 */
class FlutterChannelBridge(
    private val channelHandler: WebPageFragment.FlutterChannelHandler,
) : WebViewJavaScriptFunctionOfficial {
    @JavascriptInterface
    override fun postMessage(msg: String?) {
        Log.d("customBridge", "侦测到${ channelHandler.bridgeName} bridge的参数")
        try {
            val params = HashMap<String, String>()
            params["name"] = channelHandler.bridgeName
            // A null message is passed on as an empty body.
            params["body"] = msg ?: ""
            // JavascriptInterface methods run on a WebView background thread, so the callback is
            // posted to the main looper before it runs.
            val handler = Handler(Looper.getMainLooper())
            handler.post {
                channelHandler.callback.invoke(params)
            }
        } catch (e: Exception) {
            Log.d("customBridge", "tag不是一个map格式，无法转化 $e")
        }
    }
}
