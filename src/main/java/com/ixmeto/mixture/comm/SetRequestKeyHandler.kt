/*
 * Saves the requestKey argument under KEY_REQUEST_KEY, where GetRequestKeyHandler reads it back,
 * then replies true.
 */
package com.ixmeto.mixture.comm

import com.blankj.utilcode.util.SPUtils
import io.flutter.plugin.common.MethodChannel

internal object SetRequestKeyHandler : (Map<String, Any?>, MethodChannel.Result) -> Unit {
  override fun invoke(paramMap: Map<String, Any?>, result: MethodChannel.Result) {
    // A missing or non-String requestKey throws here before anything is saved.
    val requestKey = paramMap["requestKey"] as String
    SPUtils.getInstance()
      .put("KEY_REQUEST_KEY", requestKey)
    result.success(true)
  }
}
