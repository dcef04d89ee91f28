/*
 * Holds a single path string in an immutable data class with value equality.
 */
package com.braranor.web_container.bean

data class SaveDataBean(val path: String)
