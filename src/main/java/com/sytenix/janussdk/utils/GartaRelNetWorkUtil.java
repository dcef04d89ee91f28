/*
 * Reports whether a network is connected and what kind it is, both read from the
 * ConnectivityManager's active NetworkInfo. The static check takes a Context on each call, while
 * the instance form keeps the Context it was built with. getInstance returns a new object on every
 * call rather than a shared one.
 */
package com.sytenix.janussdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态
 */
public class GartaRelNetWorkUtil {
    private final Context context;

    private GartaRelNetWorkUtil(Context context) {
        this.context = context;
    }

    public static GartaRelNetWorkUtil getInstance(Context context) {
        return new GartaRelNetWorkUtil(context);
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    /** WIFI, MOBILE, … or NONE */
    public String getNetworkType() {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() ? info.getTypeName() : "NONE";
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as no network.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
