/*
 * Holds a file's local path as a single immutable string value.
 */
package com.braranor.web_container.bean

data class PreviewExcelFileEntity(val localPath: String)
