// Stand-in for CJT2325 CameraView 1.1.9 (com.cjt2325.cameralibrary, not served on Maven Central):
// the camera error callbacks, as this app implements them.
package com.cjt2325.cameralibrary.listener;

public interface ErrorListener {
    void onError();

    void AudioPermissionError();
}
