/*
 * Upload request: target endpoint, headers, local file path, extra form fields and the file field
 * key.
 */
package com.braranor.web_container.bean

data class UploadBean(
    val url: String = "",  // 上传接口
    val header: UploadHeader,
    val path: String = "", // 上传文件的地址
    val params: Map<String, String>,
    val fileKey: String? ="file" // 默认file
)
