/*
 * Wraps one result string in an immutable data class with value equality.
 */
package com.braranor.web_container.bean

data class BiologicalAuthenticationResult(val resString: String)
