/*
 * Subclasses HmsMessageService only to log each callback under the tag "XS_PUSH_TAG" before
 * passing it to the superclass, so all other behaviour stays that of the base service. The logged
 * callbacks cover message receipt, token delivery and token errors, upstream send results, deleted
 * messages, and the service's bind, start and destroy lifecycle. The class is open, so it can be
 * subclassed further.
 */
package com.ixmeto.xs_push_plugin.vendor.huawei

import android.content.Intent
import android.os.IBinder
import android.util.Log
import com.huawei.hms.push.HmsMessageService
import com.huawei.hms.push.RemoteMessage

open class HwMessageService : HmsMessageService() {

    /**
     * 透传消息
     */
    override fun onMessageReceived(message: RemoteMessage?) {
        // Logs the whole RemoteMessage through its string form; every method here uses the label
        // cmdMessage whatever its argument is.
        Log.e("XS_PUSH_TAG", "onMessageReceived -> cmdMessage = $message") 

        super.onMessageReceived(message)
    }

    /**
     * 华为下发的归属于PUSH的App token字符串
     */
    override fun onNewToken(token: String?) {
        // The full token is written to the log.
        Log.e("XS_PUSH_TAG", "onNewToken -> cmdMessage = $token") 

        super.onNewToken(token)
    }

    override fun onTokenError(exception: Exception?) {
        Log.e("XS_PUSH_TAG", "onTokenError -> cmdMessage = $exception") 

        super.onTokenError(exception)
    }

    override fun onMessageSent(msgId: String?) {
        Log.e("XS_PUSH_TAG", "onMessageSent -> cmdMessage = $msgId") 

        super.onMessageSent(msgId)
    }

    override fun onSendError(msgId: String?, exception: Exception?) {
        // Logs the message id together with the exception, shown as p1.
        Log.e("XS_PUSH_TAG", "onSendError -> cmdMessage = $msgId p1 = $exception") 

        super.onSendError(msgId, exception)
    }

    override fun onBind(intent: Intent?): IBinder? {
        Log.e("XS_PUSH_TAG", "onBind -> cmdMessage = ") 

        // Returns whatever binder the superclass provides; no binding logic is added here.
        return super.onBind(intent)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.e("XS_PUSH_TAG", "onStartCommand -> cmdMessage = ") 

        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDeletedMessages() {
        Log.e("XS_PUSH_TAG", "onDeletedMessages -> cmdMessage = ") 

        super.onDeletedMessages()
    }

    override fun onDestroy() {
        Log.e("XS_PUSH_TAG", "onDestroy -> cmdMessage = ") 

        super.onDestroy()
    }
}
