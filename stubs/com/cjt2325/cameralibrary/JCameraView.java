// Stand-in for CJT2325 CameraView 1.1.9 (com.cjt2325.cameralibrary, not served on Maven Central):
// a plain view that keeps the settings and listeners this app sets, with no camera behind it.
// A caller (a test) plays the camera through deliverPhoto / deliverVideo / deliverError /
// clickLeft / clickRight, which reach the listeners the app set.
package com.cjt2325.cameralibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.cjt2325.cameralibrary.listener.ClickListener;
import com.cjt2325.cameralibrary.listener.ErrorListener;
import com.cjt2325.cameralibrary.listener.JCameraListener;

public class JCameraView extends FrameLayout {

    private static final int BUTTON_STATE_ONLY_CAPTURE = 0x101;
    private static final int BUTTON_STATE_ONLY_RECORDER = 0x102;
    private static final int BUTTON_STATE_BOTH = 0x103;
    private static final int MIN_RECORD_MILLIS = 1500;

    private String mSaveVideoPath;
    private int mFeatures = BUTTON_STATE_BOTH;
    private int mDuration = 10 * 1000;
    private String mTip;
    private int mMediaQuality;
    private boolean mPreviewing;
    private ErrorListener mErrorListener;
    private JCameraListener mJCameraListener;
    private ClickListener mLeftClickListener;
    private ClickListener mRightClickListener;

    public JCameraView(Context context) {
        this(context, null);
    }

    public JCameraView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public JCameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setSaveVideoPath(String path) {
        mSaveVideoPath = path;
    }

    /** BUTTON_STATE_ONLY_CAPTURE, BUTTON_STATE_ONLY_RECORDER or BUTTON_STATE_BOTH. */
    public void setFeatures(int state) {
        mFeatures = state;
    }

    /** Longest recording, in milliseconds. */
    public void setDuration(int duration) {
        mDuration = duration;
    }

    public void setTip(String tip) {
        mTip = tip;
    }

    public void setMediaQuality(int quality) {
        mMediaQuality = quality;
    }

    public void setErrorLisenter(ErrorListener errorListener) {
        mErrorListener = errorListener;
    }

    public void setJCameraLisenter(JCameraListener jCameraListener) {
        mJCameraListener = jCameraListener;
    }

    public void setLeftClickListener(ClickListener clickListener) {
        mLeftClickListener = clickListener;
    }

    public void setRightClickListener(ClickListener clickListener) {
        mRightClickListener = clickListener;
    }

    /** Starts the preview. */
    public void onResume() {
        mPreviewing = true;
    }

    /** Stops the preview. */
    public void onPause() {
        mPreviewing = false;
    }

    /** Delivers a taken photo, as the camera does after a tap on the capture button. */
    public void deliverPhoto(Bitmap bitmap) {
        if (mJCameraListener != null && mFeatures != BUTTON_STATE_ONLY_RECORDER) {
            mJCameraListener.captureSuccess(bitmap);
        }
    }

    /** Delivers a recorded video file and its first frame, as the camera does after a long press. */
    public void deliverVideo(String videoPath, Bitmap firstFrame) {
        deliverVideo(videoPath, firstFrame, mDuration);
    }

    /**
     * A long press held for {@code pressMillis}: the recording stops at the longest duration
     * (setDuration), and one shorter than 1.5 s is dropped as too short, as the camera does.
     */
    public void deliverVideo(String videoPath, Bitmap firstFrame, int pressMillis) {
        if (Math.min(pressMillis, mDuration) < MIN_RECORD_MILLIS) {
            return;
        }
        if (mJCameraListener != null && mFeatures != BUTTON_STATE_ONLY_CAPTURE) {
            mJCameraListener.recordSuccess(videoPath, firstFrame);
        }
    }

    /** Reports that the camera could not be opened. */
    public void deliverError() {
        if (mErrorListener != null) {
            mErrorListener.onError();
        }
    }

    /** A tap on the left (back) button. */
    public void clickLeft() {
        if (mLeftClickListener != null) {
            mLeftClickListener.onClick();
        }
    }

    /** A tap on the right button. */
    public void clickRight() {
        if (mRightClickListener != null) {
            mRightClickListener.onClick();
        }
    }
}
