/*
 * Upload response: status code, message, success flag and a nullable list of strings.
 */
package com.braranor.web_container.bean

data class UploadSuccessBean(
    val code: Int,
    val message: String,
    val data:List<String>?,
    val success: Boolean
)
