/*
 * Implements the web container's native hooks. User info is returned as the string form of
 * UserInfoHandler's current value, and a login request opens the "author/login" page through
 * PageRouter.
 */
package com.ixmeto.mixture.comm

import com.braranor.web_container.delegate.JavaCallFlutterDelegate
import com.braranor.web_container.router.PageRouter
import com.ixmeto.mixture.util.UserInfoHandler

/**
 *  返回userInfo，处理需要登录的通知
 */
class UserInfoNativeAction : JavaCallFlutterDelegate.NativeSpecialAction {

    /**
     * 获取用户信息
     */
    override fun getUserInfo(): String {
        return UserInfoHandler.get().toString()
    }

    /**
     * 收到需要登录的通知，在这里执行跳转
     */
    override fun needLogin() {
        // The login page receives two fixed parameters, test1 and test2.
        PageRouter.openPageByUrl("author/login", hashMapOf("test1" to "v_test1", "test2" to "v_test2"))
    }

}
