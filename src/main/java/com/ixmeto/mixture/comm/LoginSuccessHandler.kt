/*
 * On a login-success channel call, stores the passed user info through UserInfoHandler, then posts
 * 1 to the "login_state" channel. It sends no reply through result.
 */
package com.ixmeto.mixture.comm

import com.talderex.lib_offline_res_match.livedatabus.LiveDataBus
import com.ixmeto.mixture.util.UserInfoHandler
import io.flutter.plugin.common.MethodChannel

/**
 *  登录成功回调
 */
object LoginSuccessHandler : (Map<String, Any?>, MethodChannel.Result) -> Unit {

    override fun invoke(paramMap: Map<String, Any?>, result: MethodChannel.Result) {
        UserInfoHandler.refresh(paramMap)
        LiveDataBus.get().getAliveOwnerChannel<Int>("login_state").postValue(1)
    }

}
