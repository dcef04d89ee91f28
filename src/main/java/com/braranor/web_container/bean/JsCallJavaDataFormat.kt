/*
 * Holds an integer id, a name and a nullable string-keyed argument map.
 */
package com.braranor.web_container.bean

data class JsCallJavaDataFormat(val id: Int, val name: String, val args: Map<String, Any>?)
