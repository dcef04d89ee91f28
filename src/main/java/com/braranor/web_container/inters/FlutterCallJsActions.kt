package com.braranor.web_container.inters

/**
 * Login-state events sent to the page's JavaScript.
 */
interface FlutterCallJsActions {
    fun loginNotify()
    fun signOutNotify()
}
