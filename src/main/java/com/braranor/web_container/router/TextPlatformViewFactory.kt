/*
 * Supplies Flutter with a platform view that is a single TextView showing fixed demo text. The
 * factory builds a fresh view on each create call and ignores the view id and the creation
 * arguments. The view holds nothing that needs releasing, so dispose does nothing.
 */
package com.braranor.web_container.router

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.TextView

import io.flutter.plugin.common.MessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * PlatformView Factory
 */
class TextPlatformViewFactory(
    createArgsCodec: MessageCodec<Any>?
) : PlatformViewFactory(createArgsCodec) {

    override fun create(context: Context, id: Int, args: Any): PlatformView {
        return TextPlatformView(context)
    }

    private class TextPlatformView(context: Context?) : PlatformView {

        /**
         * Created once for each platform view; getView always returns this same instance.
         */
        private val platformTv = TextView(context)

        init {
            platformTv.text = "PlatformView Demo"
        }

        override fun getView(): View {
            return platformTv
        }

        override fun dispose() {
        }

        @SuppressLint("NewApi")
        override fun onFlutterViewAttached(flutterView: View) {
            // These four callbacks pass the call straight to the PlatformView defaults.
            super.onFlutterViewAttached(flutterView)
        }

        @SuppressLint("NewApi")
        override fun onFlutterViewDetached() {
            super.onFlutterViewDetached()
        }

        @SuppressLint("NewApi")
        override fun onInputConnectionLocked() {
            super.onInputConnectionLocked()
        }

        @SuppressLint("NewApi")
        override fun onInputConnectionUnlocked() {
            super.onInputConnectionUnlocked()
        }

    }

}
