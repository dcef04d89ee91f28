package com.ixmeto.mixture.comm

import com.blankj.utilcode.util.v
import com.ixmeto.FloatingServiceUtil
import io.flutter.b.a.k_2.d_2

internal object LogFloatChannelHandler : (Map<String, Any?>, d_2) -> Unit {
  override fun invoke(paramMap: Map<String, Any?>, result: d_2) {
    // 日志悬浮窗开关
    val ifShowLogFloat = paramMap["ifShowLogFloat"] as Boolean


    if (ifShowLogFloat) {
      // The flag is stored only when start or stop succeeds. A failure still comes back through
      // success, as a message.
      if (FloatingServiceUtil.startFloatingButtonService()) {
        v.f().v("show_log_float", ifShowLogFloat)
        result.success(null)
      } else {
        result.success("启动悬浮窗失败,请检查权限是否赋予 ")
      }
    } else {
      if (FloatingServiceUtil.stopService()) {
        v.f().v("show_log_float", ifShowLogFloat)
        result.success(null)
      } else {
        result.success("关闭悬浮窗失败")
      }
    }
  }
}
