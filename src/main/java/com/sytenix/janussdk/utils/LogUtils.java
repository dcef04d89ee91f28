/*
 * Writes all logs under one tag, joining the varargs with spaces and expanding Throwables into
 * stack traces. A single volatile flag, set through Builder.setLogSwitch, silences all three
 * levels at once.
 */
package com.sytenix.janussdk.utils;

import android.util.Log;

/**
 * SDK 日志，可整体开关
 */
public class LogUtils {
    private static final String TAG = "JanusSDK";
    private static volatile boolean logSwitch = true;

    public static void e(Object... contents) {
        // When the switch is off, join is skipped, so disabled logging costs only the argument
        // evaluation.
        if (logSwitch) Log.e(TAG, join(contents));
    }

    public static void i(Object... contents) {
        if (logSwitch) Log.i(TAG, join(contents));
    }

    public static void d(Object... contents) {
        if (logSwitch) Log.d(TAG, join(contents));
    }

    private static String join(Object... contents) {
        StringBuilder sb = new StringBuilder();
        for (Object o : contents) {
            if (sb.length() > 0) sb.append(' ');
            // Example: e("fail", ex) logs fail, a space, then the full stack trace; a null
            // argument prints as null.
            sb.append(o instanceof Throwable ? Log.getStackTraceString((Throwable) o) : String.valueOf(o));
        }
        return sb.toString();
    }

    public static class Builder {
        public Builder setLogSwitch(boolean logSwitch) {
            // The field is static, so any Builder changes logging for the whole process.
            LogUtils.logSwitch = logSwitch;
            return this;
        }
    }
}
