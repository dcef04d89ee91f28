/*
 * Contract for named calls into the page and raw requests coming from it.
 */
package com.braranor.web_container.inters

interface BridgeAction {
    fun javaCallJs(methodName: String, params: Map<String, Any?>?)
    fun jsCallJava(requestParams: String?)
}
