/*
 * Receives push SDK callbacks for online state, service pid, client id, command results and
 * messages, and relays most of them to the XsPushBridge singleton. Message callbacks also send an
 * "ma" receipt through UserConnectEngine.reportMessageEvent, with pushType 2 for transmitted
 * payload messages and 1 for arrived notifications. The client-id callback registers the device
 * through UserConnectEngine.init and caches the id in preferences under
 * "flutter.key_push_client_id". Command results are dispatched by action code to LogMonitor, and
 * notification clicks go to RouteActivity.
 */
package com.ixmeto.xs_push_plugin.vendor

import android.content.Context
import android.util.Log
import com.igexin.sdk.GTIntentService
import com.igexin.sdk.message.BindAliasCmdMessage
import com.igexin.sdk.message.FeedbackCmdMessage
import com.igexin.sdk.message.GTCmdMessage
import com.igexin.sdk.message.GTNotificationMessage
import com.igexin.sdk.message.GTTransmitMessage
import com.igexin.sdk.message.SetTagCmdMessage
import com.igexin.sdk.message.UnBindAliasCmdMessage
import com.ixmeto.xs_push_plugin.XsPushBridge
import com.ixmeto.xs_push_plugin.getInstance
import com.ixmeto.xs_push_plugin.route.RouteActivity
import com.ixmeto.xs_push_plugin.util.LogMonitor
import com.ixmeto.xs_push_plugin.util.LogUtil
import com.ixmeto.xs_webview_plugin.util.PreferenceUtils
import org.json.JSONObject

class XsIntentService : GTIntentService() {

    override fun onCreate() {
        super.onCreate()
    }

    override fun onReceiveOnlineState(context: Context?, online: Boolean) {
        Log.e("XS_PUSH_TAG", "onReceiveOnlineState -> online = $online")
        XsPushBridge.getInstance().onReceiveOnlineState(online)
    }

    override fun onReceiveServicePid(context: Context?, pid: Int) {
        Log.e("XS_PUSH_TAG", "onReceiveServicePid -> pid = $pid")
        XsPushBridge.getInstance().onReceiveServicePid(pid)
    }

    override fun onReceiveMessageData(context: Context?, msg: GTTransmitMessage?) {
        // Starts at 0, so a receipt is still sent when msg is null or no msgId can be read from
        // the payload.
        var msgId: Long = 0
        msg?.let { 
            // The payload bytes are decoded as UTF-8 and are expected to hold a JSON object.
            var payload = String(it.getPayload(), Charsets.UTF_8)
            Log.e("XS_PUSH_TAG", "onReceiveMessageData -> msg = $payload")
            XsPushBridge.getInstance().onReceiveMessageData(context!!, it)

            try {
                val data = JSONObject(payload)
                // optLong gives 0 when the msgId key is absent; a payload that is not JSON goes to
                // the catch, which also leaves msgId at 0.
                msgId = data.optLong("msgId")
            } catch (e: Exception) {
                LogUtil.e("onReceiveMessageData : parse error")
            }

        }

        // Sent even when msg is null, then with an empty task id and msgId 0; the timestamp is the
        // time of receipt, not a time taken from the message.
        UserConnectEngine.reportMessageEvent(
            applicationContext, "ma", 2, msgId,
            msg?.getTaskId() ?: "", System.currentTimeMillis()
        )
    }

    override fun onReceiveClientId(context: Context?, clientid: String) {
        Log.e("XS_PUSH_TAG", "onReceiveClientId -> clientid = $clientid")
        XsPushBridge.getInstance().onReceiveClientId(clientid)
        // Each client id delivery posts the full device registration again, including the current
        // notification switch state.
        UserConnectEngine.init(context, clientid)

        // Writes only when the stored value differs, so repeated deliveries of the same id cause
        // no extra immediate write.
        if (PreferenceUtils.getString("flutter.key_push_client_id") != clientid) PreferenceUtils.putStringImmediately("flutter.key_push_client_id", clientid)
    }

    override fun onReceiveCommandResult(context: Context?, cmdMessage: GTCmdMessage?) {
        Log.e("XS_PUSH_TAG", "onReceiveCommandResult -> cmdMessage = $cmdMessage")
        // The bridge gets every command result, null included, before the null check below.
        XsPushBridge.getInstance().onReceiveCommandResult(cmdMessage) 

        if (cmdMessage == null) return 
        // Each cast depends on the SDK delivering the subclass that matches its action code; other
        // codes are ignored here.
        val action: Int = cmdMessage.getAction()
        // 10006: feedback, 10009: set tag, 10010: bind alias, 10011: unbind alias
        if (action == 10006) {
            LogMonitor.feedbackResult(cmdMessage as FeedbackCmdMessage)
        } else if (action == 10009) {
            LogMonitor.setTagResult(this, cmdMessage as SetTagCmdMessage)
        } else if  (action == 10010) {
            LogMonitor.bindAliasResult(this, cmdMessage as BindAliasCmdMessage)
        } else if (action == 10011) {
            LogMonitor.unbindAliasResult(this, cmdMessage as UnBindAliasCmdMessage)
        }
    }

    override fun onNotificationMessageArrived(context: Context?, msg: GTNotificationMessage?) {
        Log.e("XS_PUSH_TAG", "onNotificationMessageArrived -> msg = $msg")
        XsPushBridge.getInstance().onNotificationMessageArrived(msg)

        // Notification arrivals report pushType 1 with msgId 0, since no payload is parsed on this
        // path.
        UserConnectEngine.reportMessageEvent(
            applicationContext, "ma", 1, 0,
            msg?.getTaskId() ?: "", System.currentTimeMillis()
        )
    }

    override fun onNotificationMessageClicked(context: Context?, msg: GTNotificationMessage?) {
        Log.e("XS_PUSH_TAG", "onNotificationMessageClicked -> msg = $msg")
        // RouteActivity reports the click and hands it to Dart as onNotificationMessageClicked.
        RouteActivity.navigate(this, msg)
    }
}
