/*
 * Holds process-wide push settings. It keeps a changeable server base URL from which the report
 * endpoint URLs are built, a device id read once from the system's ANDROID_ID, and app identity
 * values in AppInfo.
 */
package com.ixmeto.xs_push_plugin

import android.content.Context
import android.provider.Settings

object Config {
    const val TAG = "XS_PUSH_TAG"
    private const val BASE_URL_UAT = "http://203.0.113.10:80/im/"
    var BASE_URL: String = "http://msgbox.example/"

    var REPORT_DEVICE: String = ""
        get() = "${BASE_URL}report/device"

    var REPORT_DEVICE_BIND: String = ""
        get() = "${BASE_URL}report/device/bind"

    var REPORT_MESSAGE_EVENT: String = ""
        get() = "${BASE_URL}report/message/event"

    var REPORT_DEVICE_UNBIND: String = ""
        get() = "${BASE_URL}report/device/unbind"

    var deviceId: String = ""

    fun initDeviceId(context: Context) {
        // Only a blank id triggers the ANDROID_ID lookup, so later calls keep the first stored
        // value.
        if (deviceId.isBlank()) {
            deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }
    }

    fun reset() {
        REPORT_DEVICE = "${BASE_URL}report/device"
        REPORT_DEVICE_BIND = "${BASE_URL}report/device/bind"
        REPORT_MESSAGE_EVENT = "${BASE_URL}report/message/event"
        REPORT_DEVICE_UNBIND = "${BASE_URL}report/device/unbind"
    }

    /**
     * Reading any of these lateinit fields before it is assigned throws; XsPush.init assigns appId
     * and appVersion.
     */
    object AppInfo {

        lateinit var appId: String

        lateinit var appVersion: String

        lateinit var token: String

        lateinit var userId: String

        lateinit var bizType: String
    }
}
