/*
 * Turns the log floating window on or off from a Flutter call. The switch is saved only when the
 * service starts or stops successfully. On success it replies null. On failure it replies an error
 * message as a normal success value, not as an error.
 */
package com.ixmeto.mixture.comm

import com.blankj.utilcode.util.SPUtils
import com.ixmeto.FloatingServiceUtil
import io.flutter.plugin.common.MethodChannel

internal object LogFloatChannelHandler : (Map<String, Any?>, MethodChannel.Result) -> Unit {
  override fun invoke(paramMap: Map<String, Any?>, result: MethodChannel.Result) {
    // 日志悬浮窗开关
    val ifShowLogFloat = paramMap["ifShowLogFloat"] as Boolean


    if (ifShowLogFloat) {
      if (FloatingServiceUtil.startFloatingButtonService()) {
        SPUtils.getInstance().put("show_log_float", ifShowLogFloat)
        result.success(null)
      } else {
        result.success("启动悬浮窗失败,请检查权限是否赋予 ")
      }
    } else {
      if (FloatingServiceUtil.stopService()) {
        SPUtils.getInstance().put("show_log_float", ifShowLogFloat)
        result.success(null)
      } else {
        result.success("关闭悬浮窗失败")
      }
    }
  }
}
