/*
 * Routes the page's login requests and user-info lookups to one NativeSpecialAction handler stored
 * in the companion object, so initSpecialActions must run before either method is called.
 */
package com.braranor.web_container.delegate

import com.braranor.web_container.core.WebPageFragment
import com.braranor.web_container.inters.JavaCallFlutterActions

class JavaCallFlutterDelegate(private val webPageFragment: WebPageFragment) : JavaCallFlutterActions {

    companion object{

        /**
         * Every delegate instance shares this handler, and reading it before initSpecialActions
         * throws UninitializedPropertyAccessException.
         */
        private lateinit var nativeSpecialActions : NativeSpecialAction

        fun initSpecialActions(nativeSpecialActions: NativeSpecialAction) {
            this.nativeSpecialActions = nativeSpecialActions
        }
    }

    interface NativeSpecialAction {
        fun needLogin()
        fun getUserInfo(): String
    }

    override fun needLogin() {
        if (webPageFragment.context == null) return
        nativeSpecialActions.needLogin()
    }

    override fun getUserInfo(mapParams: String): String {
        return nativeSpecialActions.getUserInfo()
    }
}
