package com.braranor.web_container.router

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.TextView

import io.flutter.b.a.i_2
import io.flutter.plugin.platform.f_2
import io.flutter.plugin.platform.g_2
import io.flutter.plugin.platform.h_2

/**
 * PlatformView Factory
 */
class TextPlatformViewFactory(
    createArgsCodec: i_2<Any>?
) : h_2(createArgsCodec) {

    /**
     * id and args are ignored. Each call builds a new view showing the same fixed text.
     */
    override fun create(context: Context, id: Int, args: Any): g_2 {
        return TextPlatformView(context)
    }

    private class TextPlatformView(context: Context?) : g_2 {

        private val platformTv = TextView(context)

        init {
            platformTv.text = "PlatformView Demo"
        }

        override fun getView(): View {
            return platformTv
        }

        /**
         * Nothing to release here, since the TextView is referenced only by this instance.
         */
        override fun dispose() {
        }

        @SuppressLint("NewApi")
        override fun onFlutterViewAttached(flutterView: View) {
            // These four callbacks pass the call straight to f_2 with this view.
            f_2.a(this, flutterView)
        }

        @SuppressLint("NewApi")
        override fun onFlutterViewDetached() {
            f_2.b(this)
        }

        @SuppressLint("NewApi")
        override fun onInputConnectionLocked() {
            f_2.c(this)
        }

        @SuppressLint("NewApi")
        override fun onInputConnectionUnlocked() {
            f_2.d(this)
        }

    }

}
