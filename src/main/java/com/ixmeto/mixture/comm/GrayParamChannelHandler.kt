package com.ixmeto.mixture.comm

import c.i.e.f_2
import com.talderex.lib_offline_res_match.core.util.OfflineUpdateHttpUtil
import io.flutter.b.a.k_2.d_2

/**
 * desc  :获取灰度参数
 */
internal object GrayParamChannelHandler : (Map<String, Any?>, d_2) -> Unit {
  override fun invoke(paramMap: Map<String, Any?>, result: d_2) {
    // Without injectGrayParamFunc the reply is "", never null.
    result.success(
      OfflineUpdateHttpUtil.injectGrayParamFunc
        ?.run { f_2().r(invoke()) }.orEmpty()
    )
  }
}
