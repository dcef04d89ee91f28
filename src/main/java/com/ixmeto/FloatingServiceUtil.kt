/*
 * Starts and stops the floating log service, and both methods first check the shared
 * FloatingLogService.isStarted flag. Starting returns true only when the service is launched.
 * Below Android 6.0 it shows a toast instead. Without overlay permission it opens the system
 * permission screen from the top activity and returns false, so the caller must call again once
 * permission is granted.
 */
package com.ixmeto

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.ActivityUtils
import com.talderex.lib_offline_res_match.context.ContextDep
import com.talderex.lib_offline_res_match.service.FloatingLogService

object FloatingServiceUtil {

    fun startFloatingButtonService(): Boolean {
        if (FloatingLogService.isStarted) {
            return false
        }

        //6.0以下无法使用悬浮窗
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            ToastUtils.showShort("系统版本小于6.0，无法使用悬浮窗日志")
            return false
        }

        return if (!Settings.canDrawOverlays(ContextDep.context())) { //没有悬浮窗权限
            ActivityUtils.getTopActivity().startActivityForResult(
                Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + ContextDep.context().packageName)
                ), 0
            )
            false
        } else {
            ContextDep.context().startService(Intent(ContextDep.context(), FloatingLogService::class.java))
            true
        }
    }

    fun stopService(): Boolean {
        if (!FloatingLogService.isStarted) {
            return false
        }

        ContextDep.context().stopService(Intent(ContextDep.context(), FloatingLogService::class.java))
        // Clearing the flag here lets the next start call go ahead.
        FloatingLogService.isStarted = false
        return true
    }
}
