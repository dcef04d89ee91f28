/*
 * Returns the OS release string, the device model and the brand straight from android.os.Build.
 */
package com.sytenix.janussdk.utils;

import android.os.Build;

public class SystemUtil {
    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getSystemModel() {
        return Build.MODEL;
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }
}
