/*
 * Replies under "value" with the request key that SetRequestKeyHandler stores, or an empty string
 * if none was saved.
 */
package com.ixmeto.mixture.comm

import com.blankj.utilcode.util.SPUtils
import io.flutter.plugin.common.MethodChannel

internal object GetRequestKeyHandler : (Map<String, Any?>, MethodChannel.Result) -> Unit {
  override fun invoke(paramMap: Map<String, Any?>, result: MethodChannel.Result) {
    result.success(mapOf("value" to SPUtils.getInstance().getString("KEY_REQUEST_KEY", "").toString()))
  }
}
