// Stand-in for king (jenly1314) MLKit 1.0.x camera-core (not served on Maven Central): the scan
// activity base, with no camera preview. onCreate shows getLayoutId() and runs initUI(), which
// runs initCameraScan(); the CameraScan it builds reports to this activity.
package com.king.mlkit.vision.camera;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

public abstract class BaseCameraScanActivity<T> extends AppCompatActivity
        implements CameraScan.OnScanResultCallback<T> {

    private CameraScan<T> mCameraScan;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int layoutId = getLayoutId();
        if (layoutId != 0) {
            setContentView(layoutId);
        }
        initUI();
    }

    public void initUI() {
        initCameraScan();
    }

    public void initCameraScan() {
        mCameraScan = new CameraScan<>();
        mCameraScan.setOnScanResultCallback(this);
    }

    public abstract int getLayoutId();

    public CameraScan<T> getCameraScan() {
        return mCameraScan;
    }

    @Override
    public void onScanResultFailure() {
    }
}
