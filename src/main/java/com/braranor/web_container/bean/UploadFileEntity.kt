/*
 * Pairs a file's url and name with its size as a Long.
 */
package com.braranor.web_container.bean

data class UploadFileEntity(
    val url: String,
    val fileName: String,
    val size: Long
)
