// Stand-in for king (jenly1314) MLKit 1.0.x camera-core (not served on Maven Central): the camera
// scan controller, with no camera behind it. It keeps the settings this app makes and hands a
// delivered result to the activity while image analysis is on.
package com.king.mlkit.vision.camera;

import com.king.mlkit.vision.camera.config.CameraConfig;

public class CameraScan<T> {

    private boolean mPlayBeep;
    private boolean mVibrate;
    private boolean mAnalyzeImage = true;
    private boolean mTorch;
    private CameraConfig mCameraConfig;
    private OnScanResultCallback<T> mOnScanResultCallback;

    public CameraScan<T> setPlayBeep(boolean playBeep) {
        mPlayBeep = playBeep;
        return this;
    }

    public CameraScan<T> setVibrate(boolean vibrate) {
        mVibrate = vibrate;
        return this;
    }

    public CameraScan<T> setCameraConfig(CameraConfig cameraConfig) {
        mCameraConfig = cameraConfig;
        return this;
    }

    /** Whether frames are still analysed; when off, no result reaches the callback. */
    public CameraScan<T> setAnalyzeImage(boolean analyze) {
        mAnalyzeImage = analyze;
        return this;
    }

    public void enableTorch(boolean torch) {
        mTorch = torch;
    }

    public CameraScan<T> setOnScanResultCallback(OnScanResultCallback<T> callback) {
        mOnScanResultCallback = callback;
        return this;
    }

    /** Hands a frame's result to the callback, as the analyser does when it finds something. */
    public void deliverResult(AnalyzeResult<T> result) {
        if (mAnalyzeImage && mOnScanResultCallback != null) {
            mOnScanResultCallback.onScanResultCallback(result);
        }
    }

    public interface OnScanResultCallback<T> {
        void onScanResultCallback(AnalyzeResult<T> result);

        default void onScanResultFailure() {
        }
    }
}
