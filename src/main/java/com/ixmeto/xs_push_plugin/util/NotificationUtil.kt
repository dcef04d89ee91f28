/*
 * Checks whether the app may post notifications by calling AppOpsManager's checkOpNoThrow with
 * OP_POST_NOTIFICATION for this app's uid and package. Both are looked up by reflection.
 */
package com.ixmeto.xs_push_plugin.util

import android.app.AppOpsManager
import android.content.Context
import android.os.Build

import androidx.annotation.RequiresApi

import java.lang.reflect.Field
import java.lang.reflect.Method

object NotificationUtil {
    /**
     * 推送通知的打开状态
     */
    @RequiresApi(Build.VERSION_CODES.KITKAT)
    fun isNotificationEnable(context: Context?): Boolean {
        // A null context always reports disabled.
        if (context == null) return false
        val mAppOps =
            context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        val ai = context.applicationInfo
        val pkg = context.applicationContext.packageName
        val uid = ai.uid
        var checkOpNoThrowMethod: Method? = null
        try {
            val c = Class.forName(AppOpsManager::class.java.name)
            checkOpNoThrowMethod = c.getMethod(
                "checkOpNoThrow", Integer.TYPE, Integer.TYPE,
                String::class.java
            )
            val opPostNotificationValue: Field =
                c.getDeclaredField("OP_POST_NOTIFICATION")
            // OP_POST_NOTIFICATION is a static field, so the argument passed to get is ignored.
            val value = opPostNotificationValue.get(Int::class.java) as Int
            // Returns true only for MODE_ALLOWED; MODE_IGNORED, for example, gives false.
            return checkOpNoThrowMethod.invoke(
                mAppOps,
                value,
                uid,
                pkg
            ) as Int == AppOpsManager.MODE_ALLOWED
        } catch (e: Exception) {
            e.printStackTrace()
        }


        // This line is reached only when reflection throws. That case reports enabled.
        return true
    }
}
