/*
 * Tells the page it is about to appear by passing inited to javaCallJs under that key; login and
 * sign-out notices do nothing here.
 */
package com.braranor.web_container.delegate

import com.braranor.web_container.core.WebPageFragment
import com.braranor.web_container.inters.JavaCallJsActions

class JavaCallJsDelegate(private val webPageFragment: WebPageFragment) : JavaCallJsActions {

    override fun webViewWillAppear(inited: Int) {
        webPageFragment.javaCallJs("webViewWillAppear", mapOf<String, Any?>("inited" to inited))
    }

    override fun loginNotify() {}

    override fun signOutNotify() {}
}
