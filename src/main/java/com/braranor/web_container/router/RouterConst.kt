/*
 * Holds the map keys and URL prefix that PageRouter uses to parse native routes.
 */
package com.braranor.web_container.router

object RouterConst {
    //路由目标path
    const val NATIVE_JUMP_TAG = "jumpTag"

    //路由目标参数
    const val NATIVE_JUMP_PARAM = "jumpParams"

    const val TAG_QUERY = "query"

    const val NATIVE_PAGE_URL = "sample://nativePage"
}
