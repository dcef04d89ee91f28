/*
 * Builds a JSON text from the platform, the Build brand, model and OS release, and the app package
 * name. Call init first; until then the app field keeps its initial default instead of the package
 * name.
 */
package com.sytenix.janussdk.utils;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备信息，作为 SIP User-Agent 头的值（JSON 文本）
 */
public class DeviceUtil {
    private static String appPackage = "";

    public static void init(Context context) {
        appPackage = context.getPackageName();
    }

    public static String getDeviceInfoJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("platform", "Android");
            json.put("brand", SystemUtil.getDeviceBrand());
            json.put("model", SystemUtil.getSystemModel());
            json.put("systemVersion", SystemUtil.getSystemVersion());
            json.put("app", appPackage);
        } catch (JSONException ignored) {
        }
        return json.toString();
    }
}
