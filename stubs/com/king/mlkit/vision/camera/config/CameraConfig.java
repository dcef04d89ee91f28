// Stand-in for king (jenly1314) MLKit 1.0.x camera-core (not served on Maven Central): the camera
// configuration type.
package com.king.mlkit.vision.camera.config;

public class CameraConfig {
}
