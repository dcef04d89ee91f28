/*
 * Pairs a name with an optional string-keyed argument map that may be null.
 */
package com.braranor.web_container.bean

data class JavaCallJsDataFormat(val name: String, val args: Map<String, Any>?)
