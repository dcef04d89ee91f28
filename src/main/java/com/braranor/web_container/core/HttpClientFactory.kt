package com.braranor.web_container.core

import i.c0

import java.util.concurrent.TimeUnit

/**
 * Factory for the OkHttpClient with 20 second timeouts.
 */
internal object HttpClientFactory : () -> c0 {
    override fun invoke(): c0 {
        return c0.a()
            .d(20, TimeUnit.SECONDS)
            .K(20, TimeUnit.SECONDS)
            .b()
    }
}
