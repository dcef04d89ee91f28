/*
 * Holds a single url string in a data class with value equality.
 */
package com.braranor.web_container.bean

data class PreviewFileEntity(val url: String)
