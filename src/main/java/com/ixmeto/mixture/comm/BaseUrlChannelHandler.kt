/*
 * Answers a Flutter channel call with the environment that SyncFlutterEnvHandler saved in the
 * "BaseUrl" preferences. The reply is a map with the keys api, webpage and env.
 */
package com.ixmeto.mixture.comm

import com.blankj.utilcode.util.SPUtils
import io.flutter.plugin.common.MethodChannel

/**
 * desc  :获取保存的 api、webpage、env 环境参数
 */
internal object BaseUrlChannelHandler : (Map<String, Any?>, MethodChannel.Result) -> Unit {

  private const val ENV_DOMAIN_PREFS_NAME = "BaseUrl"
  private const val ENV_API = "api"
  private const val ENV_WEBPAGE = "webpage"
  private const val ENV = "env"
  override fun invoke(paramMap: Map<String, Any?>, result: MethodChannel.Result) {
    val api = SPUtils.getInstance(ENV_DOMAIN_PREFS_NAME).getString(ENV_API)
    val webpage = SPUtils.getInstance(ENV_DOMAIN_PREFS_NAME).getString(ENV_WEBPAGE)
    // env is 2 when nothing has been synced yet. api and webpage fall back to the empty-string
    // default of SPUtils.
    val env = SPUtils.getInstance(ENV_DOMAIN_PREFS_NAME).getInt(ENV, 2)
    result.success(
      mapOf(
        ENV_API to api,
        ENV_WEBPAGE to webpage,
        ENV to env
      )
    )
  }
}
