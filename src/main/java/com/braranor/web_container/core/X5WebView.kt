/*
 * A Tencent X5 WebView built on a fragment's activity. It applies its settings in init and draws a
 * debug overlay over its children when debug mode is on. After destroy it clears a static
 * framework callback by reflection. Java-side callers such as the download listener use it to run
 * JavaScript in the page. It keeps the fragment so that later script calls can check for a live
 * activity, and calls made once the fragment has no activity are dropped.
 */
package com.braranor.web_container.core

import android.annotation.SuppressLint
import android.content.pm.ApplicationInfo
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Build
import android.os.Process
import android.util.Log
import android.view.View
import androidx.fragment.app.Fragment
import com.tencent.smtt.sdk.QbSdk
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView

/**
 * requireActivity throws if the fragment is not attached, so this must be constructed while it is.
 */
class X5WebView(private val mWebPageFragment: Fragment) : WebView(mWebPageFragment.requireActivity()) {
    /**
     * Off by default, changed only through setDebugMode and read on every drawChild.
     */
    private var ifDebug = false

    companion object {
        const val TAG = "X5WebViewTag"
    }


    private fun drawDebugView(canvas: Canvas) {
        canvas.save()
        val paint = Paint()
        paint.color = 0x7FFF0000
        paint.textSize = 24f
        paint.isAntiAlias = true
        // A non-null x5WebViewExtension gets the label "X5 Core" with the TBS version, otherwise
        // the label is "Sys Core". The rows sit at x 10 and y 50, 100, 150 and 200.
        if (x5WebViewExtension != null) {
            canvas.drawText(
                context.packageName + "-pid:" + Process.myPid(),
                10F, 50F, paint
            )
            canvas.drawText(
                "X5  Core:" + QbSdk.getTbsVersion(context), 10F, 100F, paint
            )
        } else {
            canvas.drawText(
                context.packageName + "-pid:" + Process.myPid(),
                10F, 50F, paint
            )
            canvas.drawText(
                "Sys Core", 10F, 100F, paint
            )
        }
        canvas.drawText(Build.MANUFACTURER, 10F, 150F, paint)
        canvas.drawText(Build.MODEL, 10F, 200F, paint)
        canvas.restore()
    }

    private fun initWebViewSettings() {
        val webSetting = settings
        webSetting.javaScriptEnabled = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote content debugging follows the app's FLAG_DEBUGGABLE, so it is off whenever
            // that flag is unset.
            WebView.setWebContentsDebuggingEnabled(
                (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
            )
        }
        webSetting.javaScriptCanOpenWindowsAutomatically = true
        webSetting.allowFileAccess = true
        webSetting.layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS
        webSetting.setSupportZoom(true)
        webSetting.builtInZoomControls = true
        webSetting.useWideViewPort = true
        webSetting.setSupportMultipleWindows(true)
        webSetting.setAppCacheEnabled(false)
        webSetting.domStorageEnabled = true
        webSetting.allowContentAccess = true
        webSetting.setGeolocationEnabled(true)
        webSetting.setAppCacheMaxSize(Long.MAX_VALUE)
        webSetting.pluginState = WebSettings.PluginState.ON_DEMAND
        webSetting.cacheMode = WebSettings.LOAD_NO_CACHE
    }

    /**
     * 避免 WebView 的 Context 内存泄漏
     */
    @SuppressLint("PrivateApi")
    private fun releaseAllWebViewCallback() {
        // When the class or field does not exist, the listed exceptions are swallowed and destroy
        // still completes.
        try {
            val sConfigCallback = Class.forName("android.webkit.BrowserFrame")
                .getDeclaredField("sConfigCallback")
            sConfigCallback.isAccessible = true
            sConfigCallback.set(null, null)
        } catch (ignored: NoSuchFieldException) {
        } catch (ignored: ClassNotFoundException) {
        } catch (ignored: IllegalAccessException) {
        }
    }

    override fun destroy() {
        super.destroy()
        // The static callback is cleared only after the base teardown has run.
        releaseAllWebViewCallback()
    }

    init {
        initWebViewSettings()
        isClickable = true
        overScrollMode = OVER_SCROLL_NEVER //取消过度滚动阴影
    }

    override fun drawChild(canvas: Canvas, child: View, drawingTime: Long): Boolean {
        // Children are drawn first so the overlay lands on top, and their result is returned
        // unchanged in both branches.
        val ret = super.drawChild(canvas, child, drawingTime)
        if (!ifDebug){
            return ret
        }
        drawDebugView(canvas)
        return ret
    }

    /**
     * Java 层主动向 JS 触发事件
     */
    fun javaCallJs(jsCodes: String) {
        Log.d(TAG, "javaCallJs->$jsCodes")
        // If the fragment has no activity, the script is dropped without any callback to the page.
        val activity = mWebPageFragment.activity ?: return
        // Below API 18 the script goes through loadUrl on the calling thread. Otherwise
        // evaluateJavascript is posted to the UI thread and its result is ignored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            loadUrl("javascript:$jsCodes")
        } else {
            activity.runOnUiThread {
                evaluateJavascript("javascript:$jsCodes") {}
            }
        }
    }

    /**
     * Nothing is invalidated here, so the overlay appears or disappears on the next child draw.
     */
    fun setDebugMode(ifDebug: Boolean){
        this.ifDebug = ifDebug
    }
}
