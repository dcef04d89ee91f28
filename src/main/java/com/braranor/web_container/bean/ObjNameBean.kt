/*
 * Immutable data holder for one object name, compared by value.
 */
package com.braranor.web_container.bean

data class ObjNameBean(val objectName: String)
