/*
 * Adds webViewWillAppear to the loginNotify and signOutNotify calls inherited from
 * FlutterCallJsActions.
 */
package com.braranor.web_container.inters

interface JavaCallJsActions : FlutterCallJsActions {
    fun webViewWillAppear(inited: Int)
}
