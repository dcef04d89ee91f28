package com.braranor.web_container.core

/**
 * Default token provider that returns an empty token.
 */
internal object EmptyTokenProvider : () -> String {
    override fun invoke(): String = ""
}
