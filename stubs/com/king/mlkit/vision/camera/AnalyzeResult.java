// Stand-in for king (jenly1314) MLKit 1.0.x camera-core (com.king.mlkit.vision.camera, not served on
// Maven Central): one analysed frame's result.
package com.king.mlkit.vision.camera;

import android.graphics.Bitmap;

public class AnalyzeResult<T> {

    private final Bitmap mBitmap;
    private final T mResult;

    public AnalyzeResult(Bitmap bitmap, T result) {
        mBitmap = bitmap;
        mResult = result;
    }

    public T getResult() {
        return mResult;
    }
}
