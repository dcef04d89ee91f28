/*
 * Works like the result-less callback but carries a payload of type T. onSuccessHandler and
 * onErrorHandler return at once. They queue onSuccess or onError to run later on the main thread.
 */
package com.sytenix.janussdk.callback;

import android.os.Handler;
import android.os.Looper;

/**
 * 有返回数据，有操作结果的回调
 */
public abstract class TResultCallback<T> {
    private static Handler mMainHandler = new Handler(Looper.getMainLooper());

    public abstract void onSuccess(T data);

    public abstract void onError(final int errorCode, final String errorDesc);

    public final void onErrorHandler(final int errorCode, final String errorDesc) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                onError(errorCode, errorDesc);
            }
        });
    }

    /**
     * Only the reference t is captured. If the object changes before the main thread runs the
     * posted task, onSuccess sees its changed state.
     */
    public final void onSuccessHandler(final T t) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                onSuccess(t);
            }
        });
    }
}
