package com.example.lib_app_debug_log.other

import com.blankj.utilcode.util.SPUtils

/**
 * Host of the version service; Global.env defaults to RELEASE. The app's version-service setting
 * (SP "BaseUrl" key "updateUrl") is used instead when it is set.
 */
enum class Env(private val defaultUrl: String) {
    UAT("https://uat.version-service.example"),
    RELEASE("https://version-service.example");

    val url: String
        get() = SPUtils.getInstance("BaseUrl").getString("updateUrl").ifEmpty { defaultUrl }
}
