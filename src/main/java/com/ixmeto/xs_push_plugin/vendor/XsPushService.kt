/*
 * Extends the push SDK's PushService; on each start it initializes HeytapPushManager and, when
 * that channel is supported, asks for notification permission once a register id exists. A
 * runnable on a shared static Handler checks for the register id after 1 second and then every 2
 * seconds, and onDestroy clears every pending callback on that handler.
 */
package com.ixmeto.xs_push_plugin.vendor

import android.content.Intent
import android.os.Handler
import android.text.TextUtils
import com.heytap.msp.push.HeytapPushManager
import com.igexin.sdk.PushService
import com.ixmeto.xs_push_plugin.util.LogUtil

open class XsPushService: PushService() {

    private val sRunnable: Runnable = RequestNotificationRunnable()

    protected class RequestNotificationRunnable() : Runnable {
        override fun run() {
            val regId = HeytapPushManager.getRegisterID()
            LogUtil.e("XsPushService regId: " + regId)
            // retry until a register id is available
            if (TextUtils.isEmpty(regId)) {
                // The runnable posts itself again, so polling goes on until getRegisterID returns
                // a non-empty id or onDestroy removes the callbacks.
                handler.postDelayed(this, 2000)
            } else {
                HeytapPushManager.requestNotificationPermission()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        HeytapPushManager.init(this.applicationContext, false)
        LogUtil.e("HeytapPushManager.isSupportPush(): " + HeytapPushManager.isSupportPush())
        if (HeytapPushManager.isSupportPush()) {
            handler.postDelayed(sRunnable, 1000)
        }
        return super.onStartCommand(intent, flags, startId)
    }

    companion object {
        /**
         * Kept in the companion so that the nested runnable class, which has no outer instance,
         * can reach it; every instance of the service shares it.
         */
        private val handler = Handler()
    }
}
