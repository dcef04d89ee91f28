/*
 * Builds a fresh OkHttpClient on each call, with connect and read timeouts of 20 seconds; all
 * other settings stay at OkHttp defaults.
 */
package com.braranor.web_container.core

import okhttp3.OkHttpClient

import java.util.concurrent.TimeUnit

/**
 * Factory for the OkHttpClient with 20 second timeouts.
 */
internal object HttpClientFactory : () -> OkHttpClient {
    override fun invoke(): OkHttpClient {
        return OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
    }
}
