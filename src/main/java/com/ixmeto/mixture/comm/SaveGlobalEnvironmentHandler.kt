/*
 * Saves the "env" argument into the default SharedPreferences instance, then logs the stored value
 * read back from it. A missing or null env is saved as 0.
 */
package com.ixmeto.mixture.comm

import android.util.Log
import com.blankj.utilcode.util.SPUtils
import io.flutter.plugin.common.MethodChannel

/**
 * 持久化
 */
object SaveGlobalEnvironmentHandler : (Map<String, Any?>, MethodChannel.Result) -> Unit {

    override fun invoke(paramMap: Map<String, Any?>, result: MethodChannel.Result) {
        SPUtils.getInstance().put("env", paramMap["env"] as Int? ?: 0)
        Log.d("methodChannelTag", "SAVE_GLOBAL_ENVIRONMENT---env->" + SPUtils.getInstance().getInt("env"))
    }

}
