package com.braranor.web_container

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import com.braranor.web_container.core.WebPageFragment
import com.braranor.web_container.core.WebViewJavaScriptFunctionOfficial
import com.braranor.web_container.core.X5WebView
import com.braranor.web_container.page.NativeWebViewActivity
import com.ixmeto.mixture.stopApp
import com.koushikdutta.async.AsyncServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowWebView

/**
 * Drives a web page the way a page would: the X5WebView runs on the system WebView (no X5 core),
 * so the registered XSBridge object and the evaluated scripts are read from Robolectric's ShadowWebView.
 */
class WebPage(val controller: ActivityController<NativeWebViewActivity>) {
    val activity: NativeWebViewActivity get() = controller.get()
    val fragment: WebPageFragment get() = activity.webPageFragment
    val webView: WebView get() = fragment.mWebView.view as WebView
    val shadow: ShadowWebView get() = shadowOf(webView)

    /** Posts {id,name,args} through XSBridge.postMessage and returns the script the page received. */
    fun post(message: String): String? {
        (shadow.getJavascriptInterface("XSBridge") as WebViewJavaScriptFunctionOfficial).postMessage(message)
        idle()
        return lastJs()
    }

    fun lastJs(): String? = shadow.lastEvaluatedJavascript?.removePrefix("javascript:")

    /** Every script the page was sent, oldest first (X5WebView logs each one). */
    fun scripts(): List<String> = ShadowLog.getLogsForTag(X5WebView.TAG).map { it.msg.removePrefix("javaCallJs->") }

    /** Waits for a script with [part], sent from another thread too (network, downloads, VoIP), and returns the latest. */
    fun awaitJs(part: String): String {
        var found: String? = null
        await("a script with $part, last: ${lastJs()}") { found = scripts().lastOrNull { it.contains(part) }; found != null }
        return found!!
    }

    companion object {
        val app: Application get() = ApplicationProvider.getApplicationContext()

        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        /** Runs the main looper until [condition] holds, 15 s at most. */
        fun await(what: String = "condition", condition: () -> Boolean) {
            val end = System.currentTimeMillis() + 15_000
            var rounds = 0
            while (true) {
                idle()
                if (condition()) return
                check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
                Thread.sleep(20)
                // AndroidAsync 3.1.0 can lose the selector wakeup of a queued request; a post wakes it
                if (++rounds % 25 == 0) AsyncServer.getDefault().post {}
            }
        }

        private val opened = mutableListOf<ActivityController<NativeWebViewActivity>>()

        fun open(intent: Intent): WebPage {
            val page = WebPage(Robolectric.buildActivity(NativeWebViewActivity::class.java, intent).setup())
            opened.add(page.controller)
            idle()
            return page
        }

        /** Destroys the pages a test opened (LiveDataBus is process-wide and gives a value to one live owner), then stops the app. */
        fun closeAll() {
            opened.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
            opened.clear()
            stopApp()
        }

        fun open(url: String, style: Int = 0): WebPage = open(
            Intent(app, NativeWebViewActivity::class.java)
                .putExtra("jumpParams", """{"username":"u","url":"$url","style":$style,"statueBarDark":true}""")
        )
    }
}
