package com.ixmeto.mixture.comm

import k.a.a.a.f_2

internal class CacheWebViewInterceptor : f_2 {
  override fun interceptor(url: String?): Boolean {
    // Accepts every url, including null.
    return true
  }
}
