/*
 * Passes the channel call's argument map to UserInfoHandler.refresh to update the stored user
 * info; nothing is sent back through result.
 */
package com.ixmeto.mixture.comm

import com.ixmeto.mixture.util.UserInfoHandler
import io.flutter.plugin.common.MethodChannel

/**
 * 刷新用户信息
 */
object RefreshUserInfoHandler : (Map<String, Any?>, MethodChannel.Result) -> Unit {

    override fun invoke(paramMap: Map<String, Any?>, result: MethodChannel.Result) {
        UserInfoHandler.refresh(paramMap)
    }

}
