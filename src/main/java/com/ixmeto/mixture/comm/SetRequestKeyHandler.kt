package com.ixmeto.mixture.comm

import com.blankj.utilcode.util.v
import io.flutter.b.a.k_2.d_2

internal object SetRequestKeyHandler : (Map<String, Any?>, d_2) -> Unit {
  override fun invoke(paramMap: Map<String, Any?>, result: d_2) {
    // Throws if requestKey is missing or not a String.
    val requestKey = paramMap["requestKey"] as String
    v.f()
      .r("KEY_REQUEST_KEY", requestKey)
    result.success(true)
  }
}
