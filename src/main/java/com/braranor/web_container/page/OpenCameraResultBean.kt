package com.braranor.web_container.page

/**
 * 自定义相机回调
 */
data class OpenCameraResultBean(
    val type: String,
    val fileLocalPath: String,
    val quality: String = "low",
    val thumbLocalPath: String
)
