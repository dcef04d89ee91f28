/*
 * Links app foreground and background to the update timer and debug tooling. Foreground starts the
 * timer and runs a quiet online debug-mode check. Background stops the timer, closes the debug
 * dialog and uploads the business log.
 */
package com.ixmeto.mixture.comm

import com.google.gson.Gson
import com.example.lib_app_debug_log.core.XsDebugPlugin
import com.talderex.lib_offline_res_match.core.util.OfflineUpdateHttpUtil
import com.talderex.lib_offline_res_match.core.util.UpdateTrigger

internal class AppStatusListener : ForegroundCallbacks.Listener {
  override fun onBecameForeground() {
    UpdateTrigger.startTimer()
    XsDebugPlugin.checkOnlineDebugModeMutely(
      OfflineUpdateHttpUtil.injectGrayParamFunc?.run {
        Gson().toJson(invoke())
      }.orEmpty()
    )
  }


  override fun onBecameBackground() {
    UpdateTrigger.stopTimer()
    XsDebugPlugin.closeDialog()
    XsDebugPlugin.uploadBusinessLog()
  }
}
