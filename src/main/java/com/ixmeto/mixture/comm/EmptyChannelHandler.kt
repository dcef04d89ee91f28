/*
 * Channel handler that accepts any call and ignores its arguments without ever answering the
 * result.
 */
package com.ixmeto.mixture.comm

import io.flutter.plugin.common.MethodChannel

internal object EmptyChannelHandler : (Map<String, Any?>, MethodChannel.Result) -> Unit {
  override fun invoke(paramMap: Map<String, Any?>, result: MethodChannel.Result) {
    // 不做处理，也不回复 result
  }
}
