/*
 * Creates a fresh JsCallJavaDelegate bound to the given fragment every time it is invoked; nothing
 * is cached.
 */
package com.braranor.web_container.core

import com.braranor.web_container.delegate.JsCallJavaDelegate

/**
 * Provider for [JsCallJavaDelegate].
 */
internal class JsCallJavaDelegateProvider(
    private val fragment: WebPageFragment,
) : () -> JsCallJavaDelegate {
    override fun invoke(): JsCallJavaDelegate {
        return JsCallJavaDelegate(fragment)
    }
}
