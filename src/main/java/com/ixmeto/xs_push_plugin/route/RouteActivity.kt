/*
 * A trampoline activity with no UI. navigate starts it carrying an optional notification message.
 * onCreate and onNewIntent both run dispatchPushAction, which reads the message and extras from
 * the current intent, reports a click event and forwards everything to XsPushBridge. The activity
 * then finishes at once.
 */
package com.ixmeto.xs_push_plugin.route

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.igexin.sdk.message.GTNotificationMessage
import com.ixmeto.xs_push_plugin.XsPushBridge
import com.ixmeto.xs_push_plugin.util.LogUtil
import com.ixmeto.xs_push_plugin.vendor.UserConnectEngine

class RouteActivity : Activity() {
    companion object {
        private const val ROUTE_KEY: String = "ROUTE_KEY"

        /**
         * 跳转到当前Activity需要调用此方法。
         *
         * @param context 上下文
         * @param message 透传的携带的消息
         */
        fun navigate(context: Context, message: GTNotificationMessage? = null) {
            val intent = Intent(context, RouteActivity::class.java)
            // The message is stored as a Serializable extra. A null message leaves the extra null,
            // and dispatchPushAction then sees null.
            intent.putExtra(ROUTE_KEY, message)
            // NEW_TASK is required when context is not an Activity, for example an application or
            // receiver context; without it startActivity throws.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        dispatchPushAction()
        // Finishing right after dispatch keeps this activity off screen and out of the back stack.
        finish()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // The new click's intent replaces the current one, so dispatchPushAction reads it.
        setIntent(intent)
        dispatchPushAction()
        finish()
    }

    private fun dispatchPushAction() {
        intent.apply {
            // A missing extra, or one of any other type, becomes null instead of failing a cast.
            val notificationMessage: GTNotificationMessage? =
                this.getSerializableExtra(ROUTE_KEY).let {
                    if (it is GTNotificationMessage) {
                        it
                    } else {
                        null
                    }
                }
            // navigate never sets msgId, pushType or payload, so these fall back to 0, 0 and null
            // unless the intent came from elsewhere.
            val msgId = getLongExtra("msgId", 0L)
            val pushType = getIntExtra("pushType", 0)
            val payload = getStringExtra("payload")
            LogUtil.e(" msgId = $msgId, pushType = $pushType, payload = $payload")
            // With no message, the report carries an empty task id.
            val taskId: String = notificationMessage?.taskId ?: ""
            // 个推消息数据上报
            UserConnectEngine.reportMessageEvent(
                applicationContext, "mc",
                1, msgId, taskId, System.currentTimeMillis()
            )
            XsPushBridge.instance.onNotificationMessageClicked(
                notificationMessage, msgId,
                pushType, payload
            )
        }
    }

}
