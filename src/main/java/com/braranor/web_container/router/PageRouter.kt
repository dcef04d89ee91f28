/*
 * Resolves a page URL to one of three destinations, checked in a fixed order: a registered Flutter
 * route, handled by the function given to initFlutterFunc; a path claimed by the PageDispatch
 * given to init; or a native Activity from NativePageRegister when the URL holds the native-page
 * prefix. Until init runs, the dispatcher claims nothing. initFlutterFunc must run before a
 * Flutter route opens, because the function is lateinit and any exception makes openPageByUrl
 * return false. Native jumps read a target tag and a JSON parameter string from a "query" map, the
 * shape that generateParamMap builds.
 */
package com.braranor.web_container.router

import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.DeviceUtils
import com.blankj.utilcode.util.GsonUtils
import com.talderex.lib_offline_res_match.context.ContextDep
import com.talderex.lib_offline_res_match.util.LogOutputUtil
import com.braranor.web_container.core.ContainerLogPrintHelper
import com.braranor.web_container.core.PermissionUtil

object PageRouter {

    /**
     * Hook for an outside router: contains decides whether openPageByUrl hands a path over, and
     * the Boolean from dispatch becomes openPageByUrl's result.
     */
    interface PageDispatch {
        fun dispatch(url: String): Boolean

        fun contains(key: String): Boolean
    }

    /**
     * 特殊的手机型号
     */
    private val specialPhoneModel =
        arrayListOf("PEHT00", "M2002J9E", "PDKM00", "M1903F11A")

    /**
     * The default claims no path, so the second branch of openPageByUrl never fires before init.
     */
    private var pageDispatch: PageDispatch = object : PageDispatch {
        override fun dispatch(url: String): Boolean {
            return false
        }

        override fun contains(key: String): Boolean {
            return false
        }
    }

    /**
     * Replaces the dispatcher for every later call; the last call wins.
     */
    fun init(pageDispatch: PageDispatch) {
        this.pageDispatch = pageDispatch
    }

    /**
     * Sends the same tag and message to both ContainerLogPrintHelper and LogOutputUtil.
     */
    private fun log(msg: String) {
        val tag = "openPageByUrlTag"
        ContainerLogPrintHelper.d(tag, msg)
        LogOutputUtil.writeExactLogByLine(tag, msg)
    }

    /**
     * 判断是否为flutter路由（有注册过的）
     *
     * @param pageFlag 路由标识
     * @return 是不是Flutter页面。
     */
    private fun judgeFlutterPagesContain(pageFlag: String): Boolean {
        return FlutterPageRegister.contains(pageFlag)
    }

    /**
     * 判断是否为（有注册过的）
     *
     * @param pageFlag 路由标识
     * @return 是不是Native页面。
     */
    private fun judgeNativePageContain(pageFlag: String): Boolean {
        // A tag passes only if it spells a PrePageName constant exactly, case included.
        NativePageRegister.PrePageName.values().forEach {
            if (it.name == pageFlag) {
                return true
            }
        }
        return false
    }

    /**
     * 处理native页面跳转
     */
    private fun dispatchGotoNativePage(
        context: Context,
        paramsMap: Map<String, Any?>
    ): String {
        // Expects params like {"query": {"jumpTag": "X", "jumpParams": "{...}"}}; if query is
        // missing or not a map, the tag stays "" and the lookup below fails with the error
        // message.
        val query = paramsMap[RouterConst.TAG_QUERY]

        var jumpTag: String
        var jumpParams: String?

        jumpTag = ""
        jumpParams = null

        if (query is Map<*, *>) {
            // A non-string value makes this cast throw, and openPageByUrl then returns false.
            jumpTag = query[RouterConst.NATIVE_JUMP_TAG] as String? ?: ""
            // A missing jumpParams becomes "" rather than null, so the extra is added only when a
            // non-empty string was supplied.
            jumpParams = query[RouterConst.NATIVE_JUMP_PARAM] as String? ?: ""
        }

        val clz = if (judgeNativePageContain(jumpTag)) {
            NativePageRegister.get(jumpTag)?.clz
        } else {
            null
        }
        // The returned text is the error signal: openPageByUrl shows any non-empty result as a
        // toast.
        if (clz == null) {
            return "PageRouter: Check if native path is not correct ? $jumpTag"
        }

        val permissionList = NativePageRegister.get(jumpTag)?.permissionList

        val intent = Intent(context, clz)
        // The NEW_TASK flag and the extra are set together, only when params are non-empty.
        if (!jumpParams.isNullOrEmpty()) {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.putExtra(RouterConst.NATIVE_JUMP_PARAM, jumpParams)
        }
        // When the page lists permissions, the Activity starts only from PermissionUtil's success
        // callback, and a failure shows a toast instead; this method still returns "" at once, so
        // the caller never learns the outcome.
        if (permissionList.isNullOrEmpty().not()) {
            Log.d("DeviceUtilsTag", DeviceUtils.getModel())
            PermissionUtil.callPermissionApply(
                permissionList!!, {
                    context.startActivity(intent)
                }, {
                    ToastUtils.showLong("获取权限失败")
                })
        } else {
            context.startActivity(intent)
        }
        return ""
    }

    /**
     * 检测是否有权限永远被拒绝了
     */
    private fun hasAlwaysDeniedPermission(
        context: Context,
        deniedPermissions: List<String>
    ): Boolean {
        for (denyPermission in deniedPermissions) {
            if (!isShowRationalePermission(context, denyPermission)) {
                return true
            }
        }
        return false
    }

    /**
     * 判断是否可显示申请权限的解释
     * @param permission 权限
     * @return true表示可显示申请权限解释
     */
    private fun isShowRationalePermission(context: Context, permission: String): Boolean {
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            false
        } else try {
            val packageManager = context.packageManager
            val method = packageManager.javaClass.getMethod(
                "shouldShowRequestPermissionRationale",
                String::class.java
            )
            if (!method.isAccessible) method.isAccessible = true
            method.invoke(packageManager, permission) as Boolean
        } catch (e: Exception) {
            false
        }
    }

    /**
     * The function receives the path without its query, the app context, the request code and the
     * full params map; its Boolean becomes openPageByUrl's result.
     */
    fun initFlutterFunc(func: (String, Context, Int, Map<String, Any?>) -> Boolean) {
        jumpFlutterPageFunc = func
    }

    private lateinit var jumpFlutterPageFunc: (String, Context, Int, Map<String, Any?>) -> Boolean

    /**
     * 通过页面唯一标识跳转页面
     *
     * @param url 页面唯一标识
     * @param params 带的参数
     */
    fun openPageByUrl(
        url: String, params: Map<String, Any?>, requestCode: Int = 0
    ): Boolean {
        //只取 ? 之前的路径，例 /play/play_page?aid= 传给flutter侧的是 /play/play_page
        val pageUrl = url.split("?")[0]
        log("path:$pageUrl || params: $params")
        try {
            if (judgeFlutterPagesContain(pageUrl)) {
                return jumpFlutterPageFunc(pageUrl, ContextDep.context(), requestCode, params)
            } else if (pageDispatch.contains(pageUrl)) {
                return pageDispatch.dispatch(pageUrl)
            } else if (url.contains(RouterConst.NATIVE_PAGE_URL)) {
                //Native页面跳转
                val errorMsg = dispatchGotoNativePage(ContextDep.context(), params)
                if (errorMsg.isNotEmpty()) {
                    ToastUtils.showShort(errorMsg)
                }
                // Native URLs return true even when the lookup failed and a toast was shown.
                return true
            }
        } catch (e: Throwable) {
            return false
        }
        return false
    }

    /**
     * 生成params
     */
    fun generateParamMap(target: String, args: Any? = null): Map<String, Any> {
        // Builds the shape that dispatchGotoNativePage reads, e.g. ("Foo", mapOf("id" to 1)) gives
        // {"query": {"jumpTag": "Foo", "jumpParams": "{\"id\":1}"}}.
        return mutableMapOf<String, Any>().apply {
            this["query"] = mapOf(
                RouterConst.NATIVE_JUMP_TAG to target,
                RouterConst.NATIVE_JUMP_PARAM to GsonUtils.toJson(args)
            )
        }
    }

}
