/*
 * Defines three jump handlers that choose URLs by scheme and open the matching page. isForType
 * decides whether a handler applies, then onJump performs the jump and reports whether it was
 * handled. Web links load in the current web view or open a native web page through PageRouter.
 * Flutter links map their path to a route and pass a phone value. Tel links hand the number to the
 * phone-call action. The web and flutter handlers each keep a last-open timestamp here and reject
 * a jump that comes too soon after the previous accepted one.
 */
package com.ixmeto.mixture.util

import com.blankj.utilcode.util.LogUtils
import com.braranor.web_container.bean.NativeWebViewBean
import com.braranor.web_container.commu.JumpLinkHelper
import com.braranor.web_container.core.WebPageFragment
import com.braranor.web_container.core.WebPageStyle
import com.braranor.web_container.inters.JsCallJavaActions
import com.braranor.web_container.router.NativePageRegister
import com.braranor.web_container.router.PageRouter
import com.ixmeto.commlib.consts.SpConst

import java.net.URI

object JumpType {

    private interface Authority {
    }

    private const val SCHEME_FLUTTER = "flutter"
    private const val SCHEME_TEL = "tel"

    /**
     * Stamped before the openInNative branch, so a plain web view load also starts the one-second
     * window.
     */
    private var lastOpenNativeTime = 0L
    private var lastOpenFlutterTime = 0L

    val OPEN_NEW_WEB_PAGE : JumpLinkHelper.JumpTypeListener = object :
        JumpLinkHelper.JumpTypeListener {
        override val name: String
            get() = "OPEN_NEW_WEB_PAGE"

        // Matching is case-sensitive and ignores authority, so "HTTP" does not match.
        override fun isForType(scheme: String, authority: String): Boolean {
            return scheme == "http" ||
                   scheme == "https" ||
                   scheme == "file"
        }

        override fun onJump(
            ctx: WebPageFragment,
            url: String,
            authority: String,
            path: String,
            jsCallJavaActions: JsCallJavaActions,
            openInNative: Boolean
        ): Boolean {
            val currentTime = System.currentTimeMillis()
            // Ignore repeated jumps within one second
            return if (currentTime - lastOpenNativeTime > 1000) {
                lastOpenNativeTime = currentTime
                if (!openInNative) {
                    ctx.webView.loadUrl(url)
                    return true
                }
                val paramsMap = PageRouter.generateParamMap(
                    NativePageRegister.PrePageName.NATIVE_WEB_VIEW.name,
                    NativeWebViewBean("來自JS的跳轉請求", url, WebPageStyle.NAVIGATION.value)
                )
                // The router's result becomes onJump's result.
                PageRouter.openPageByUrl("sample://nativePage", paramsMap)
            } else {
                LogUtils.i("JumpType", "发现短时间内多重启动逻辑")
                false
            }
        }

    }

    val JUMP_FLUTTER : JumpLinkHelper.JumpTypeListener = object : JumpLinkHelper.JumpTypeListener {
        override val name: String
            get() = "JUMP_FLUTTER"

        override fun isForType(scheme: String, authority: String): Boolean {
            return scheme == SCHEME_FLUTTER
        }

        override fun onJump(
            ctx: WebPageFragment,
            url: String,
            authority: String,
            path: String,
            jsCallJavaActions: JsCallJavaActions,
            openInNative: Boolean
        ): Boolean {
            val targetPage = when (path) {
                "/setting" -> "childPage/setting"
                "/my" -> "tab/my"
                "/login" -> "author/login"
                "/salary" -> "author/salary"
                "/debug" -> "debug"
                else -> "author/login"
            }
            LogUtils.i("JumpTypeFlutter", "targetPage:$targetPage")
            // java.net.URI throws URISyntaxException for a malformed url, and this happens before
            // the debounce check.
            val uri = URI(url)
            // Pieces are split on a double ampersand, so "a=1&phone=5" stays one piece; with no
            // query, phoneQ stays empty.
            val queryParams = uri.query?.split("&&")
            var phoneQ = ""
            queryParams?.forEach {
                if (it.contains("phone=")){
                    // Keeps the text after the first "phone=" in a piece, so "phone=123" gives
                    // "123". Any piece containing it matches, such as "myphone=9", and the last
                    // match wins.
                    phoneQ = it.substring(it.indexOf("phone=")+"phone=".length)
                }
            }

            val currentTime = System.currentTimeMillis()
            return if (currentTime - lastOpenFlutterTime > SpConst.OPEN_FLUTTER_ACTIVITY_INTERVAL) {
                lastOpenFlutterTime = currentTime
                PageRouter.openPageByUrl(targetPage, mapOf("phone" to phoneQ))
            } else {
                LogUtils.i("JumpType", "发现短时间内多重启动逻辑")
                false
            }
        }

    }

    val JUMP_TEL : JumpLinkHelper.JumpTypeListener = object : JumpLinkHelper.JumpTypeListener {
        override val name: String
            get() = "JUMP_TEL"

        override fun isForType(scheme: String, authority: String): Boolean {
            return scheme == SCHEME_TEL
        }

        override fun onJump(
            ctx: WebPageFragment,
            url: String,
            authority: String,
            path: String,
            jsCallJavaActions: JsCallJavaActions,
            openInNative: Boolean
        ): Boolean {
            // Only a lowercase "tel:" prefix is removed; the rest is sent as JSON under "phoneNo",
            // and the jump always reports handled.
            val phoneNo = url.removePrefix("tel:")
            jsCallJavaActions.makePhoneCall(com.blankj.utilcode.util.GsonUtils.toJson(mapOf("phoneNo" to phoneNo)))
            return true
        }

    }

}
