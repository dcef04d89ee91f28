/*
 * Forwards login and sign-out notices to the web page by calling the fragment's javaCallJs with
 * that event name and an empty parameter map.
 */
package com.braranor.web_container.delegate

import com.braranor.web_container.core.WebPageFragment
import com.braranor.web_container.inters.FlutterCallJavaActions

class FlutterCallJavaDelegate(private val webPageFragment: WebPageFragment) : FlutterCallJavaActions {
    override fun loginNotify() {
        webPageFragment.javaCallJs("loginNotify", emptyMap<String, Any?>())
    }

    override fun signOutNotify() {
        webPageFragment.javaCallJs("signOutNotify", emptyMap<String, Any?>())
    }
}
