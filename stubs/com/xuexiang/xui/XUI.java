// Small working replacement for XUI 1.1.x (com.xuexiang.xui, not served on Maven Central):
// only XUI.init(Application) and XUI.debug(boolean), the two members this app calls.
package com.xuexiang.xui;

import android.app.Application;

public final class XUI {

    private static Application sContext;
    private static boolean sIsDebug;

    private XUI() {
    }

    /** Keeps the application for the UI library. */
    public static void init(Application context) {
        sContext = context;
    }

    /** Switches the library's debug logging. */
    public static void debug(boolean isDebug) {
        sIsDebug = isDebug;
    }
}
