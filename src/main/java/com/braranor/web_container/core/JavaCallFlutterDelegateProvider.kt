/*
 * Creates a new JavaCallFlutterDelegate for the given fragment on every invocation, with nothing
 * cached between calls.
 */
package com.braranor.web_container.core

import com.braranor.web_container.delegate.JavaCallFlutterDelegate

/**
 * Provider for [JavaCallFlutterDelegate].
 */
internal class JavaCallFlutterDelegateProvider(
    private val fragment: WebPageFragment,
) : () -> JavaCallFlutterDelegate {
    override fun invoke(): JavaCallFlutterDelegate {
        return JavaCallFlutterDelegate(fragment)
    }
}
