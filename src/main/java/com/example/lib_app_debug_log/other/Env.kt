package com.example.lib_app_debug_log.other

/**
 * Host of the version service; Global.env defaults to RELEASE.
 */
enum class Env(val url: String) {
    UAT("https://uat.version-service.example"),
    RELEASE("https://version-service.example")
}
