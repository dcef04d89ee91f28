/*
 * Code may call onSuccessHandler or onErrorHandler from any thread. Each posts the matching
 * abstract method to the main looper, so a subclass's onSuccess and onError run later on the main
 * thread.
 */
package com.sytenix.janussdk.callback;

import android.os.Handler;
import android.os.Looper;

/**
 * 没有返回数据，仅有操作结果的回调
 */

public abstract class TOperationCallback {
    /**
     * This static Handler is shared by every callback instance. Because it is built on
     * Looper.getMainLooper(), the class can load on any thread.
     */
    private static Handler mMainHandler = new Handler(Looper.getMainLooper());

    public abstract void onSuccess();

    public abstract void onError(final int errorCode, final String errorDesc);

    public final void onErrorHandler(final int errorCode, final String errorDesc) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                onError(errorCode, errorDesc);
            }
        });
    }

    public final void onSuccessHandler() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                onSuccess();
            }
        });
    }
}
