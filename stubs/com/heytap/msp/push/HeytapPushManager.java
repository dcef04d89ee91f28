// Stand-in for the Heytap (OPPO) push SDK 3.x (com.heytap.msp.push, not served on Maven Central; a
// push vendor): plain, only the members this app calls. Push is supported when the device has the
// Heytap/ColorOS push service package installed. A caller (a test) plays the vendor through
// deliverRegisterID, which sets the id getRegisterID() returns.
package com.heytap.msp.push;

import android.content.Context;
import android.content.pm.PackageManager;

public final class HeytapPushManager {

    private static final String[] PUSH_SERVICE_PACKAGES = {"com.heytap.mcs", "com.coloros.mcs"};

    private static Context sContext;
    private static volatile String sRegisterId;

    private HeytapPushManager() {
    }

    public static void init(Context context, boolean debug) {
        sContext = context.getApplicationContext();
    }

    public static boolean isSupportPush() {
        if (sContext == null) {
            return false;
        }
        PackageManager pm = sContext.getPackageManager();
        for (String pkg : PUSH_SERVICE_PACKAGES) {
            try {
                pm.getPackageInfo(pkg, 0);
                return true;
            } catch (PackageManager.NameNotFoundException ignored) {
                // try the next name
            }
        }
        return false;
    }

    public static String getRegisterID() {
        return sRegisterId;
    }

    public static void requestNotificationPermission() {
    }

    /** The vendor registered this device under {@code registerId}. */
    public static void deliverRegisterID(String registerId) {
        sRegisterId = registerId;
    }
}
