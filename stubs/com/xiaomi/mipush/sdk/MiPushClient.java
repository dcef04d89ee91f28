// Stand-in for the Xiaomi MiPush SDK (not served on Maven Central; a push vendor): plain, only the
// members this app calls.
// No receiver of the app listens to MiPush, so there is nothing to deliver: registration is kept
// and logged.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public final class MiPushClient {

    private static String sAppId;
    private static String sAppKey;

    private MiPushClient() {
    }

    public static void registerPush(Context context, String appId, String appKey) {
        sAppId = appId;
        sAppKey = appKey;
        Logger.log("registerPush appId=" + appId);
    }
}
