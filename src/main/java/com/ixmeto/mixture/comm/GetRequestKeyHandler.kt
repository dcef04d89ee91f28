package com.ixmeto.mixture.comm

import com.blankj.utilcode.util.v
import h.n
import h.y.d0
import io.flutter.b.a.k_2.d_2

internal object GetRequestKeyHandler : (Map<String, Any?>, d_2) -> Unit {
  override fun invoke(paramMap: Map<String, Any?>, result: d_2) {
    // Replies "" when no key has been set.
    result.success(d0.b(n.a("value", v.f().l("KEY_REQUEST_KEY", "").toString())))
  }
}
