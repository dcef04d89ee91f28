/*
 * Replies with the injected provider's gray parameters as JSON. With no provider injected, it
 * replies with an empty string, the same value AppStatusListener passes on foreground.
 */
package com.ixmeto.mixture.comm

import com.google.gson.Gson
import com.talderex.lib_offline_res_match.core.util.OfflineUpdateHttpUtil
import io.flutter.plugin.common.MethodChannel

/**
 * desc  :获取灰度参数
 */
internal object GrayParamChannelHandler : (Map<String, Any?>, MethodChannel.Result) -> Unit {
  override fun invoke(paramMap: Map<String, Any?>, result: MethodChannel.Result) {
    result.success(
      OfflineUpdateHttpUtil.injectGrayParamFunc
        ?.run { Gson().toJson(invoke()) }.orEmpty()
    )
  }
}
