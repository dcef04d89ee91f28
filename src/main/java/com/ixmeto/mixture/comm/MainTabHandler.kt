/*
 * Answers every call with the fixed string "Main" and ignores all arguments.
 */
package com.ixmeto.mixture.comm

import io.flutter.plugin.common.MethodChannel

internal object MainTabHandler : (Map<String, Any?>, MethodChannel.Result) -> Unit {
  override fun invoke(paramMap: Map<String, Any?>, result: MethodChannel.Result) {
    result.success("Main")
  }
}
