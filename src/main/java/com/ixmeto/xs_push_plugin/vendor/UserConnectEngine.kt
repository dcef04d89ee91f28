/*
 * Sends device registration, user bind and unbind, and message receipts to the server as key/value
 * maps through HttpUtils.postInSilence. Each method builds a fresh HashMap from its arguments and
 * from shared Config values such as deviceId and AppInfo.appId, then posts it to an endpoint
 * constant from Config. Only bindUser writes back into Config.AppInfo, storing the user, bizType
 * and token before posting; unbindUser leaves them as they are. XsIntentService calls init when a
 * client id arrives and reportMessageEvent from its message callbacks.
 */
package com.ixmeto.xs_push_plugin.vendor

import android.content.Context
import android.os.Build
import android.provider.Settings
import com.ixmeto.xs_push_plugin.Config
import com.ixmeto.xs_push_plugin.util.HttpUtils
import com.ixmeto.xs_push_plugin.util.LogUtil
import com.ixmeto.xs_push_plugin.util.NotificationUtil
import java.util.HashMap

object UserConnectEngine {

    /**
     * 绑定用户
     */
    fun bindUser(userId: String?, bizType: String?, token: String?) {
        // All three values must be non-null; if any one is null the call only logs and returns, so
        // neither Config nor the server is touched.
        if (userId == null || bizType == null || token == null) {
            LogUtil.e("bindUser: userId，bizType，token cannot be null!!!")
            return
        }
        // Stored before the request is posted, so the values stay in Config.AppInfo whatever the
        // request's outcome; unbindUser never clears them.
        Config.AppInfo.userId = userId
        Config.AppInfo.bizType = bizType
        Config.AppInfo.token = token
        val map: MutableMap<String, Any> = HashMap()
        map["deviceId"] = Config.deviceId
        map["pushAppId"] = Config.AppInfo.appId
        map["userId"] = userId
        map["bizType"] = bizType
        map["token"] = token
        HttpUtils.postInSilence(Config.REPORT_DEVICE_BIND, map)
    }

    /**
     * 解绑用户
     */
    fun unbindUser(userId: String?, bizType: String?, token: String?) {
        if (userId == null || bizType == null || token == null) {
            LogUtil.e("unbindUser: userId，bizType，token cannot be null!!!")
            return
        }
        val map: MutableMap<String, Any> = HashMap()
        map["deviceId"] = Config.deviceId
        map["pushAppId"] = Config.AppInfo.appId
        map["userId"] = userId
        map["bizType"] = bizType
        map["token"] = token
        HttpUtils.postInSilence(Config.REPORT_DEVICE_UNBIND, map)
    }

    /**
     * 设备注册
     */
    fun init(context: Context?, clientId: String) {
        val map: MutableMap<String, Any> = HashMap()
        map["deviceId"] = Config.deviceId
        map["pushAppId"] = Config.AppInfo.appId
        map["platform"] = "android"
        // A blank client id, empty or whitespace only, leaves the clientId key out of the payload
        // instead of sending an empty value.
        if (!clientId.isBlank()) {
            map["clientId"] = clientId
        }
        map["mfToken"] = "unknow"
        map["mf"] = Build.BRAND
        map["model"] = Build.MODEL
        // notifySwitch is added only on API 19 and above; on older devices the key is absent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val enable = NotificationUtil.isNotificationEnable(context)
            map["notifySwitch"] = if (enable) "on" else "off"
        }
        map["appVersion"] = Config.AppInfo.appVersion
        // Sends the API level as text, for example "30", not the release name.
        map["osVersion"] = Build.VERSION.SDK_INT.toString()
        HttpUtils.postInSilence(Config.REPORT_DEVICE, map)
    }

    /**
     * 系统推送消息回执
     * @param action 回执动作
     */
    fun reportMessageEvent(
        context: Context,
        action: String,
        pushType: Int,
        msgId: Long,
        taskId: String,
        timeStamp: Long
    ) {
        val map: MutableMap<String, Any> = HashMap()
        map["action"] = action
        // Falls back to the system ANDROID_ID when Config.deviceId is blank, so a receipt still
        // carries a device id before Config is filled.
        var deviceId = Config.deviceId
        if (deviceId.isBlank()) {
            deviceId =
                Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }
        map["deviceId"] = deviceId
        map["taskId"] = taskId
        map["msgId"] = msgId
        map["timestamp"] = timeStamp
        map["pushType"] = pushType
        HttpUtils.postInSilence(Config.REPORT_MESSAGE_EVENT, map)
    }
}
