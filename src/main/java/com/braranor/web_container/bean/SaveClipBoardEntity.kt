/*
 * Holds one content string in an immutable data class with value equality.
 */
package com.braranor.web_container.bean

data class SaveClipBoardEntity(
    val content: String
)
