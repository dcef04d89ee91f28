// Stand-in for king (jenly1314) MLKit 1.0.x camera-core (not served on Maven Central): only the
// nested result listener this app implements.
package com.king.mlkit.vision.camera.analyze;

public interface Analyzer<T> {

    interface OnAnalyzeListener<T> {
        void onSuccess(T result);

        void onFailure();
    }
}
