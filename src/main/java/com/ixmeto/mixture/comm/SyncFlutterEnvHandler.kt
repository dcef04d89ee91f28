/*
 * Copies the environment sent by Flutter into the "BaseUrl" preferences that BaseUrlChannelHandler
 * reads. It then marks the sync as done on AppApplication and posts to the tryToUpdateApp bus
 * channel. No reply is sent on result.
 */
package com.ixmeto.mixture.comm

import android.util.Log
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.SPUtils
import com.talderex.lib_offline_res_match.livedatabus.LiveDataBus
import io.flutter.plugin.common.MethodChannel

/**
 * desc  :同步 flutter 端的环境参数，记录到 SPUtils 里面，设置1个参数标记是不是同步过了
 */
internal object SyncFlutterEnvHandler : (Map<String, Any?>, MethodChannel.Result) -> Unit {
  private const val ENV_DOMAIN_PREFS_NAME = "BaseUrl"
  private const val ENV_API = "api"
  private const val ENV_WEBPAGE = "webpage"
  private const val ENV_UPDATEURL = "updateUrl"
  private const val ENV_TELE = "other"
  private const val ENV_PUSH = "push"
  private const val ENV_APPID = "appId"
  private const val ENV_MAP = "object"
  private const val ENV = "env"
  override fun invoke(paramMap: Map<String, Any?>, result: MethodChannel.Result) {
    val api = paramMap[ENV_API] as String? ?: ""
    val push = paramMap[ENV_PUSH] as String? ?: ""
    val webpage = paramMap[ENV_WEBPAGE] as String? ?: ""
    val updateUrl = paramMap[ENV_UPDATEURL] as String? ?: ""
    // env is the one required field. The strings default to empty, but a missing or non-Int env
    // throws before any preference is written.
    val env = paramMap[ENV] as Int
    val other = paramMap[ENV_TELE] as String? ?: ""
    val appId = paramMap[ENV_APPID] as String? ?: ""
    //save domain pref
    SPUtils.getInstance(ENV_DOMAIN_PREFS_NAME).put(ENV_API, api)
    SPUtils.getInstance(ENV_DOMAIN_PREFS_NAME).put(ENV_WEBPAGE, webpage)
    SPUtils.getInstance(ENV_DOMAIN_PREFS_NAME).put(ENV_UPDATEURL, updateUrl)
    SPUtils.getInstance(ENV_DOMAIN_PREFS_NAME).put(ENV_TELE, other)
    // The whole argument map is also saved as one JSON string under "object", including keys not
    // read above.
    SPUtils.getInstance(ENV_DOMAIN_PREFS_NAME).put(ENV_MAP, GsonUtils.toJson(paramMap))
    SPUtils.getInstance(ENV_DOMAIN_PREFS_NAME).put(ENV, env)
    SPUtils.getInstance(
      ENV_DOMAIN_PREFS_NAME
    ).put(ENV_PUSH, push)
    SPUtils.getInstance(
      ENV_DOMAIN_PREFS_NAME
    ).put(ENV_APPID, appId)
    Log.d("FlutterMethodHandler", "环境同步完成, 当前是 ${env}")
    // The flag is set before the post below, so code that reads it while handling tryToUpdateApp
    // already sees true.
    AppApplication.ifFlutterEnvParamSynced = true

    LiveDataBus.get()
      .getDefaultChannel<Any>("tryToUpdateApp")
      .postValue(null)
  }
}
