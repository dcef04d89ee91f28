package com.ixmeto.mixture.comm

import io.flutter.b.a.k_2.d_2

internal object MainTabHandler : (Map<String, Any?>, d_2) -> Unit {
  override fun invoke(paramMap: Map<String, Any?>, result: d_2) {
    // Always replies "Main", whatever the arguments.
    result.success("Main")
  }
}
