/*
 * Stores a string value under key in the preferences file named by domain.
 */
package com.ixmeto.mixture.comm

import com.blankj.utilcode.util.SPUtils
import io.flutter.plugin.common.MethodChannel

/**
 * desc  :将 key/value 保存到 domain 对应的 SharedPreferences
 */
internal object PutSpValueHandler : (Map<String, Any?>, MethodChannel.Result) -> Unit {
  override fun invoke(paramMap: Map<String, Any?>, result: MethodChannel.Result) {
    // A missing or null domain, key or value becomes an empty string, so the write still happens
    // under that empty name.
    val domain = paramMap["domain"] as String? ?: ""
    val key = paramMap["key"] as String? ?: ""
    val value = paramMap["value"] as String? ?: ""
    SPUtils.getInstance(domain).put(key, value)
  }
}
