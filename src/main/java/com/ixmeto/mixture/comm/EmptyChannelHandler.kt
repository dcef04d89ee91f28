package com.ixmeto.mixture.comm

import io.flutter.b.a.k_2.d_2

internal object EmptyChannelHandler : (Map<String, Any?>, d_2) -> Unit {
  /**
   * Both arguments are ignored.
   */
  override fun invoke(paramMap: Map<String, Any?>, result: d_2) {
    // 不做处理，也不回复 result
  }
}
