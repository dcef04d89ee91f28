package com.ixmeto.mixture.comm

import com.blankj.utilcode.util.v
import h.n
import h.y.d0
import io.flutter.b.a.k_2.d_2

/**
 * desc  :获取保存的 api、webpage、env 环境参数
 */
internal object BaseUrlChannelHandler : (Map<String, Any?>, d_2) -> Unit {

  private const val ENV_DOMAIN_PREFS_NAME = "BaseUrl"
  private const val ENV_API = "api"
  private const val ENV_WEBPAGE = "webpage"
  private const val ENV = "env"
  override fun invoke(paramMap: Map<String, Any?>, result: d_2) {
    // These keys must match the ones SyncFlutterEnvHandler writes.
    val api = v.g(ENV_DOMAIN_PREFS_NAME).k(ENV_API)
    val webpage = v.g(ENV_DOMAIN_PREFS_NAME).k(ENV_WEBPAGE)
    // If no env has been synced, it reads as 2.
    val env = v.g(ENV_DOMAIN_PREFS_NAME).j(ENV, 2)
    result.success(
      d0.e(
        n.a(ENV_API, api),
        n.a(ENV_WEBPAGE, webpage),
        n.a(ENV, env)
      )
    )
  }
}
