/*
 * Reloads the fragment's WebView each time the action is invoked.
 */
package com.braranor.web_container.core

/**
 * Reloads the WebView.
 */
internal class ReloadWebViewAction(
    private val fragment: WebPageFragment,
) : () -> Unit {
    override fun invoke() {
        fragment.mWebView.reload()
    }
}
