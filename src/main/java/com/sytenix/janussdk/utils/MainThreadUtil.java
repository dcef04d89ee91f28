package com.sytenix.janussdk.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * 切到主线程执行
 */
public class MainThreadUtil {
    private static final MainThreadUtil INSTANCE = new MainThreadUtil();
    private Handler mainHandler;

    public static MainThreadUtil getInstance() {
        return INSTANCE;
    }

    public synchronized void startMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
    }

    /**
     * Always posted, so tasks run on the main thread in the order they were given.
     */
    public void runOnUIThread(Runnable runnable) {
        startMainHandler();
        mainHandler.post(runnable);
    }
}
