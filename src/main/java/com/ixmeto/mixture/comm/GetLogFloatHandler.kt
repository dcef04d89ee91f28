package com.ixmeto.mixture.comm

import com.blankj.utilcode.util.v
import h.n
import h.y.d0
import io.flutter.b.a.k_2.d_2

internal object GetLogFloatHandler : (Map<String, Any?>, d_2) -> Unit {
  override fun invoke(paramMap: Map<String, Any?>, result: d_2) {
    // Reads false until LogFloatChannelHandler has stored a value.
    result.success(d0.b(n.a("ifShowLogFloat", v.f().e("show_log_float", false))))
  }
}
