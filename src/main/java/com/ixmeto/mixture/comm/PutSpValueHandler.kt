package com.ixmeto.mixture.comm

import com.blankj.utilcode.util.v
import io.flutter.b.a.k_2.d_2

/**
 * desc  :将 key/value 保存到 domain 对应的 SharedPreferences
 */
internal object PutSpValueHandler : (Map<String, Any?>, d_2) -> Unit {
  override fun invoke(paramMap: Map<String, Any?>, result: d_2) {
    // A missing or null entry is saved as "". A non-string value makes the cast throw.
    val domain = paramMap["domain"] as String? ?: ""
    val key = paramMap["key"] as String? ?: ""
    val value = paramMap["value"] as String? ?: ""
    v.g(domain).r(key, value)
  }
}
