/*
 * Inflates the WebView error layout each time it is invoked, detached from any parent so the
 * caller places it.
 */
package com.braranor.web_container.core

import android.view.LayoutInflater
import android.view.View

import com.braranor.web_container.R

/**
 * Creates the error view for WebView errors.
 */
internal class ErrorViewFactory(
    private val fragment: WebPageFragment,
) : () -> View {
    override fun invoke(): View {
        return LayoutInflater.from(fragment.context)
            .inflate(R.layout.my_webview_error, null, false)
    }
}
