/*
 * Header values for an upload; only userKey is var, so it can change after construction.
 */
package com.braranor.web_container.bean

data class UploadHeader(
    val Authorization: String = "",
    val deviceId: String = "",
    val appVersion: String = "",
    var userKey: String = "",
    val appId: String = "",
    val sha256: String = "",
    val sign: String = ""
)
