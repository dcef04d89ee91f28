/*
 * Replies under ifShowLogFloat with the log-float switch that LogFloatChannelHandler stores, or
 * false if it was never set.
 */
package com.ixmeto.mixture.comm

import com.blankj.utilcode.util.SPUtils
import io.flutter.plugin.common.MethodChannel

internal object GetLogFloatHandler : (Map<String, Any?>, MethodChannel.Result) -> Unit {
  override fun invoke(paramMap: Map<String, Any?>, result: MethodChannel.Result) {
    result.success(mapOf("ifShowLogFloat" to SPUtils.getInstance().getBoolean("show_log_float", false)))
  }
}
