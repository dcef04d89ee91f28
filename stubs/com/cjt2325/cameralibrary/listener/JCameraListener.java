// Stand-in for CJT2325 CameraView 1.1.9 (not served on Maven Central): the capture callbacks, as
// this app implements them.
package com.cjt2325.cameralibrary.listener;

import android.graphics.Bitmap;

public interface JCameraListener {
    void captureSuccess(Bitmap bitmap);

    void recordSuccess(String url, Bitmap firstFrame);
}
