/*
 * Tells the cache library to intercept every resource URL, null included, because it always
 * returns true.
 */
package com.ixmeto.mixture.comm

import ren.yale.android.cachewebviewlib.ResourceInterceptor

internal class CacheWebViewInterceptor : ResourceInterceptor {
  override fun interceptor(url: String?): Boolean {
    return true
  }
}
