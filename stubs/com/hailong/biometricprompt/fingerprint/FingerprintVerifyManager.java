// Stand-in for ZuoHailong BiometricPrompt 0.2.x (com.hailong.biometricprompt.fingerprint, not served
// on Maven Central): the fingerprint dialog and sensor are a device, so build() only holds the
// callback until a caller delivers what the sensor would. Only the members this app calls.
package com.hailong.biometricprompt.fingerprint;

import android.app.Activity;

public class FingerprintVerifyManager {

    private static FingerprintCallback pending;

    private FingerprintVerifyManager(Builder builder) {
        pending = builder.callback;
    }

    /**
     * Hands the waiting callback one outcome, as the sensor would: "onSucceeded", "onFailed",
     * "onCancel", "onUsepwd", "onHwUnavailable" or "onNoneEnrolled". False when nothing waits.
     */
    public static boolean deliver(String outcome) {
        FingerprintCallback callback = pending;
        if (callback == null) {
            return false;
        }
        pending = null;
        switch (outcome) {
            case "onSucceeded": callback.onSucceeded(); break;
            case "onFailed": callback.onFailed(); break;
            case "onCancel": callback.onCancel(); break;
            case "onUsepwd": callback.onUsepwd(); break;
            case "onHwUnavailable": callback.onHwUnavailable(); break;
            default: callback.onNoneEnrolled(); break;
        }
        return true;
    }

    public static class Builder {
        private FingerprintCallback callback;

        public Builder(Activity activity) {
        }

        public Builder callback(FingerprintCallback callback) {
            this.callback = callback;
            return this;
        }

        public FingerprintVerifyManager build() {
            return new FingerprintVerifyManager(this);
        }
    }
}
