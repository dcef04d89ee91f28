/*
 * Produces a JavaScript snippet for the web container that sets window.inWebContainer and a
 * window.baseURL object built from the env, api and other values saved in the "BaseUrl"
 * preferences.
 */
package com.ixmeto.mixture.comm

import android.text.TextUtils
import com.blankj.utilcode.util.SPUtils

/**
 *  注入的 BaseUrl 脚本
 */
object InjectedBaseUrlScriptProvider : () -> String {
    override fun invoke(): String {
        val env: Int = SPUtils.getInstance("BaseUrl")
            .getInt("env", 2)
        val apiUrl = SPUtils.getInstance("BaseUrl").getString("api")
        val otherUrl = SPUtils.getInstance("BaseUrl").getString("other")
        // Both URLs must be saved before this is called; otherwise it throws instead of returning
        // a script with empty addresses.
        if (TextUtils.isEmpty(apiUrl) || TextUtils.isEmpty(otherUrl)) {
            throw RuntimeException("FileRebuildUtil->环境同步尚未完成")
        }
        // Values are inserted as they are: env as a bare number and the URLs inside double quotes,
        // so env 1 gives "env: 1,".
        return """
                    window.inWebContainer = true;
                    window.baseURL = {
                        env: $env,
                        api: "$apiUrl",
                        other : "$otherUrl"
                    }
                """
    }
}
