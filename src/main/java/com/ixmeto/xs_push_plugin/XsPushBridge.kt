/*
 * Forwards push SDK events to Flutter over the "xs_push_plugin_android" MethodChannel.
 * registerMethodChannel must run first: it creates the channel and a main-looper Handler, and
 * every callback reads both lateinit fields, so an earlier callback throws. Each callback packs
 * its data into a string-keyed map or a plain value. It then posts invokeMethod to the main
 * thread, where Flutter requires channel calls to be made.
 */
package com.ixmeto.xs_push_plugin

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.igexin.sdk.message.GTCmdMessage
import com.igexin.sdk.message.GTNotificationMessage
import com.igexin.sdk.message.GTTransmitMessage
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

class XsPushBridge {

    companion object {
        /**
         * The SYNCHRONIZED lazy makes concurrent first accesses share one instance.
         */
        @JvmStatic
        val instance: XsPushBridge by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { XsPushBridge() }
    }

    private lateinit var methodChannel: MethodChannel

    private lateinit var mainHandler: Handler


    /**
     * Calling this again replaces both fields, so later events go to the new messenger.
     */
    fun registerMethodChannel(messenger: BinaryMessenger) {
        this.methodChannel = MethodChannel(messenger, "xs_push_plugin_android")
        mainHandler = Handler(Looper.getMainLooper())
    }

    fun onReceiveClientId(clientid: String) {
        mainHandler.post { methodChannel.invokeMethod("onReceiveClientId", clientid) }
    }

    fun onNotificationMessageArrived(notificationMessage: GTNotificationMessage?) {
        // A null message still posts a map with all four keys, each mapped to null.
        val messageMap = HashMap<String, Any?>()
        messageMap["title"] = notificationMessage?.title
        messageMap["content"] = notificationMessage?.content
        messageMap["messageId"] = notificationMessage?.messageId
        messageMap["taskId"] = notificationMessage?.taskId
        mainHandler.post { methodChannel.invokeMethod("onNotificationMessageArrived", messageMap) }
    }

    /**
     * The optional arguments default to null and are still sent as null entries. When result is
     * given, it receives the Dart side's reply or error.
     */
    fun onNotificationMessageClicked(
        notificationMessage: GTNotificationMessage?,
        msgId: Long? = null,
        pushType: Int? = null,
        payload: String? = null,
        result: MethodChannel.Result? = null
    ) {
        val messageMap = HashMap<String, Any?>()
        messageMap["title"] = notificationMessage?.title
        messageMap["content"] = notificationMessage?.content
        messageMap["messageId"] = notificationMessage?.messageId
        messageMap["taskId"] = notificationMessage?.taskId
        messageMap["msgId"] = msgId
        messageMap["pushType"] = pushType
        messageMap["payload"] = payload
        mainHandler.post { methodChannel.invokeMethod("onNotificationMessageClicked", messageMap, result) }
    }

    fun onReceiveMessageData(context: Context, msg: GTTransmitMessage?) {
        val messageMap = HashMap<String, Any?>()
        // With a null msg, an empty map is posted. Otherwise the payload bytes are decoded as
        // UTF-8 text before sending.
        msg?.let {
            messageMap["payload"] = String(it.payload, Charsets.UTF_8)
            messageMap["taskId"] = it.taskId
            messageMap["messageId"] = it.messageId
            messageMap["payloadId"] = it.payloadId
            messageMap["appid"] = it.appid
            messageMap["clientId"] = it.clientId
            messageMap["pkgName"] = it.pkgName
        }
        mainHandler.post { methodChannel.invokeMethod("onReceiveMessageData", messageMap) }
    }

    fun onReceiveOnlineState(online: Boolean) {
        mainHandler.post { methodChannel.invokeMethod("onReceiveOnlineState", online) }
    }

    fun onReceiveCommandResult(cmdMessage: GTCmdMessage?) {
        // Only the command's action is forwarded; a null message sends action mapped to null.
        val messageMap = HashMap<String, Any?>()
        messageMap["action"] = cmdMessage?.action
        mainHandler.post { methodChannel.invokeMethod("onReceiveCommandResult", messageMap) }
    }


    /**
     * The pid is sent as a bare int rather than wrapped in a map.
     */
    fun onReceiveServicePid(pid: Int) {
        mainHandler.post { methodChannel.invokeMethod("onReceiveServicePid", pid) }
    }
}

/** The call form XsPushPlugin and XsIntentService use: XsPushBridge.getInstance(). */
fun XsPushBridge.Companion.getInstance(): XsPushBridge = instance
