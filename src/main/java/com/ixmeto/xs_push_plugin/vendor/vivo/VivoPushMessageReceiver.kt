/*
 * Handles callbacks from the vivo push SDK receiver. Pass-through messages go to the base class
 * unchanged. Notification clicks and registration IDs are only written to the log.
 */
package com.ixmeto.xs_push_plugin.vendor.vivo

import android.content.Context
import com.vivo.push.model.UPSNotificationMessage
import com.vivo.push.model.UnvarnishedMessage
import com.vivo.push.sdk.OpenClientPushMessageReceiver
import com.ixmeto.xs_push_plugin.util.LogUtil

class VivoPushMessageReceiver : OpenClientPushMessageReceiver() {

    override fun onTransmissionMessage(context: Context?, message: UnvarnishedMessage?) {
        super.onTransmissionMessage(context, message)
    }

    override fun onNotificationMessageClicked(context: Context?, message: UPSNotificationMessage?) {
        // Both the skip content and the message content are read with safe calls, so a null
        // message logs the text null rather than throwing.
        LogUtil.e("onNotificationMessageClicked ${message?.skipContent} msg:${message?.content}")
    }

    /**
     * 获取到RegID的回调
     */
    override fun onReceiveRegId(context: Context?, s: String?) {
        LogUtil.e("onReceiveRegId $s")
    }
}
