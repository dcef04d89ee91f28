/*
 * Builds a new FlutterCallJavaDelegate bound to the given fragment on every invocation; no
 * instance is cached or reused.
 */
package com.braranor.web_container.core

import com.braranor.web_container.delegate.FlutterCallJavaDelegate

/**
 * Provider for [FlutterCallJavaDelegate].
 */
internal class FlutterCallJavaDelegateProvider(
    private val fragment: WebPageFragment,
) : () -> FlutterCallJavaDelegate {
    override fun invoke(): FlutterCallJavaDelegate {
        return FlutterCallJavaDelegate(fragment)
    }
}
