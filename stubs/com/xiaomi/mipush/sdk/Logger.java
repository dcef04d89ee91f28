// Stand-in for the Xiaomi MiPush SDK (not served on Maven Central; a push vendor): plain, only the
// members this app calls.
package com.xiaomi.mipush.sdk;

import android.content.Context;

import com.xiaomi.channel.commonutils.logger.LoggerInterface;

public final class Logger {

    private static LoggerInterface sLogger;

    private Logger() {
    }

    /** Routes the SDK's log lines to {@code logger}. */
    public static void setLogger(Context context, LoggerInterface logger) {
        sLogger = logger;
    }

    static void log(String content) {
        if (sLogger != null) {
            sLogger.log(content);
        }
    }
}
