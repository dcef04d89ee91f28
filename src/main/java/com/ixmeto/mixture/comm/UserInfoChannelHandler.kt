/*
 * Replies with eleven fields of the current user record from UserInfoHandler, as a map whose keys
 * match the field names. Null fields are passed on as null values.
 */
package com.ixmeto.mixture.comm

import com.ixmeto.mixture.util.UserInfoHandler
import io.flutter.plugin.common.MethodChannel

internal object UserInfoChannelHandler : (Map<String, Any?>, MethodChannel.Result) -> Unit {
  override fun invoke(paramMap: Map<String, Any?>, result: MethodChannel.Result) {
    val info = UserInfoHandler.get()
    // A HashMap with Any? values lets null fields go into the reply as entries.
    val map = HashMap<String, Any?>()

    map.put("token", info.token)
    map.put("refresh_token", info.refresh_token)
    map.put("tokenType", info.tokenType)
    map.put("avatar", info.avatar)

    map.put("uid", info.uid)
    map.put("accountName", info.accountName)
    map.put("deviceId", info.deviceId)
    map.put("appVersion", info.appVersion)
    map.put("phone", info.phone)

    map.put("chnalias", info.chnalias)
    map.put("companyEmail", info.companyEmail)

    result.success(map)
  }
}
