/*
 * Creates a fresh JavaCallJsDelegate bound to the given fragment every time it is invoked; nothing
 * is cached.
 */
package com.braranor.web_container.core

import com.braranor.web_container.delegate.JavaCallJsDelegate

/**
 * Provider for [JavaCallJsDelegate].
 */
internal class JavaCallJsDelegateProvider(
    private val fragment: WebPageFragment,
) : () -> JavaCallJsDelegate {
    override fun invoke(): JavaCallJsDelegate {
        return JavaCallJsDelegate(fragment)
    }
}
