package com.braranor.web_container.inters

/**
 * Login-state events the native host hands on to the page.
 */
interface FlutterCallJavaActions {
    fun loginNotify()
    fun signOutNotify()
}
