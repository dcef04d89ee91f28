// Stand-in for ZuoHailong BiometricPrompt 0.2.x (com.hailong.biometricprompt.fingerprint, not served
// on Maven Central): the fingerprint result callback, the only member this app uses.
package com.hailong.biometricprompt.fingerprint;

public interface FingerprintCallback {
    /** No fingerprint hardware, or it cannot be used. */
    void onHwUnavailable();

    /** No fingerprint enrolled on the device. */
    void onNoneEnrolled();

    void onSucceeded();

    void onFailed();

    /** The user chose to enter a password instead. */
    void onUsepwd();

    void onCancel();
}
