/*
 * On a logout channel call, posts 0 to the "login_state" channel, then clears the stored user info
 * through UserInfoHandler. It ignores the arguments and sends no reply.
 */
package com.ixmeto.mixture.comm

import com.talderex.lib_offline_res_match.livedatabus.LiveDataBus
import com.ixmeto.mixture.util.UserInfoHandler
import io.flutter.plugin.common.MethodChannel

/**
 *  登出
 */
object LogoutHandler : (Map<String, Any?>, MethodChannel.Result) -> Unit {

    override fun invoke(paramMap: Map<String, Any?>, result: MethodChannel.Result) {
        LiveDataBus.get().getAliveOwnerChannel<Int>("login_state").postValue(0)
        UserInfoHandler.clear()
    }

}
