/*
 * Requests the page makes of the host: prompt a login and fetch user info.
 */
package com.braranor.web_container.inters

interface JsCallFlutterActions {
    fun needLogin()
    fun getUserInfo(mapParams: String): String
}
