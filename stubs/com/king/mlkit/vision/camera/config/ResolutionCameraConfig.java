// Stand-in for king (jenly1314) MLKit 1.0.x camera-core (not served on Maven Central): the
// configuration that picks a preview resolution for the screen; no camera here.
package com.king.mlkit.vision.camera.config;

import android.content.Context;

public class ResolutionCameraConfig extends CameraConfig {

    public ResolutionCameraConfig(Context context) {
    }
}
