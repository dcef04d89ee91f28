// Stand-in for CJT2325 CameraView 1.1.9 (not served on Maven Central): the left/right button
// callback of JCameraView.
package com.cjt2325.cameralibrary.listener;

public interface ClickListener {
    void onClick();
}
