package com.braranor.web_container.core

import android.view.LayoutInflater
import android.view.View

import c.t.a.a.e_2

/**
 * Creates the error view for WebView errors.
 */
internal class ErrorViewFactory(
    private val fragment: WebPageFragment,
) : () -> View {
    override fun invoke(): View {
        return LayoutInflater.from(fragment.context)
            .inflate(e_2.my_webview_error, null, false)
    }
}
