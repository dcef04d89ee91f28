package com.sytenix.janussdk.watch;

/**
 * Base URL of the tphone report service (actionReport/logReport, which nothing calls). The address
 * is not in this code, so it is empty.
 */
public class WatchConstants {
    public static String getConfigUrl() {
        return "";
    }
}
