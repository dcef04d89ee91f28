/*
 * Relays each biometric prompt outcome to the fragment, together with the JS request that started
 * it so the reply can be matched to that request. Every callback logs under the "biological" tag
 * and then passes its own method name as the result string, so the page receives one of six fixed
 * labels.
 */
package com.braranor.web_container.core

import android.util.Log

import com.hailong.biometricprompt.fingerprint.FingerprintCallback

import com.braranor.web_container.bean.JsCallJavaDataFormat

/**
 * Forwards biometric auth results to the fragment.
 */
class BiologicalAuthCallback(
    private val fragment: WebPageFragment,
    private val data: JsCallJavaDataFormat,
) : FingerprintCallback {
    /**
     * The string passed on is exactly this callback's name, so the page side must match these
     * literal labels.
     */
    override fun onHwUnavailable() {
        Log.d("biological", "onHwUnavailable")
        fragment.postBiologicalAuthenticationResult(data, "onHwUnavailable")
    }

    override fun onSucceeded() {
        Log.d("biological", "onSucceeded")
        fragment.postBiologicalAuthenticationResult(data, "onSucceeded")
    }

    override fun onCancel() {
        Log.d("biological", "onCancel")
        fragment.postBiologicalAuthenticationResult(data, "onCancel")
    }

    override fun onFailed() {
        Log.d("biological", "onFailed")
        fragment.postBiologicalAuthenticationResult(data, "onFailed")
    }

    override fun onUsepwd() {
        Log.d("biological", "onUsepwd")
        fragment.postBiologicalAuthenticationResult(data, "onUsepwd")
    }

    override fun onNoneEnrolled() {
        Log.d("biological", "onNoneEnrolled")
        fragment.postBiologicalAuthenticationResult(data, "onNoneEnrolled")
    }
}
