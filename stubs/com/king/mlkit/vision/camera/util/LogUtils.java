// Stand-in for king (jenly1314) MLKit 1.0.x camera-core (not served on Maven Central): its debug log.
package com.king.mlkit.vision.camera.util;

import android.util.Log;

public final class LogUtils {

    private LogUtils() {
    }

    public static void d(String msg) {
        Log.d("MLKit", msg);
    }
}
