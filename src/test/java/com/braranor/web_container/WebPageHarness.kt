package com.braranor.web_container

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import com.braranor.web_container.core.WebPageFragment
import com.braranor.web_container.core.WebViewJavaScriptFunctionOfficial
import com.braranor.web_container.delegate.JsCallJavaDelegate
import com.braranor.web_container.page.NativeWebViewActivity
import com.braranor.web_container.util.ActivityStackUtil
import com.talderex.lib_offline_res_match.context.ContextDep
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView
import java.lang.reflect.Proxy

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

    /** Waits for a reply sent from another thread (network, downloads) that contains [part]. */
    fun awaitJs(part: String): String {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            idle()
            lastJs()?.takeIf { it.contains(part) }?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("no script with $part, last: ${lastJs()}")
    }

    companion object {
        val app: Application get() = ApplicationProvider.getApplicationContext()

        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        /** Sets up what the app's Application does for the web container. */
        fun initApp(): MutableList<String> {
            ContextDep.init(app)
            ActivityStackUtil.initLifeCycleCallbacks(app)
            val calls = mutableListOf<String>()
            JsCallJavaDelegate.initSpecialActions(Proxy.newProxyInstance(
                WebPage::class.java.classLoader, arrayOf(JsCallJavaDelegate.NativeSpecialAction::class.java)
            ) { _, method, args ->
                calls.add(method.name + (args?.firstOrNull()?.let { ":$it" } ?: ""))
                // the VoIP login answers as the GartaRel SDK would: plain login succeeds, MD5 login fails
                @Suppress("UNCHECKED_CAST")
                when (method.name) {
                    "loginGartaRel" -> (args[1] as (String) -> Unit)("""{"code":200}""")
                    "loginGartaRelMD5" -> (args[2] as (String) -> Unit)("""{"code":401}""")
                }
                if (method.name == "getUserInfo") mapOf("name" to "tester") else null
            } as JsCallJavaDelegate.NativeSpecialAction)
            return calls
        }

        private val opened = mutableListOf<ActivityController<NativeWebViewActivity>>()

        fun open(intent: Intent): WebPage {
            val page = WebPage(Robolectric.buildActivity(NativeWebViewActivity::class.java, intent).setup())
            opened.add(page.controller)
            idle()
            return page
        }

        /** Destroys the pages a test opened: LiveDataBus is process-wide and gives a value to one live owner. */
        fun closeAll() {
            opened.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
            opened.clear()
        }

        fun open(url: String, style: Int = 0): WebPage = open(
            Intent(app, NativeWebViewActivity::class.java)
                .putExtra("jumpParams", """{"username":"u","url":"$url","style":$style,"statueBarDark":true}""")
        )
    }
}
