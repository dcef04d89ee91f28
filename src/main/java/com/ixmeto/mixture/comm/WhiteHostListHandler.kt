/*
 * Replies with a map that holds the web container's allowed host list, copied into a List under
 * resultSet.
 */
package com.ixmeto.mixture.comm

import com.braranor.web_container.commu.JumpLinkHelper
import io.flutter.plugin.common.MethodChannel

/**
 * desc  :获取白名单list
 */
internal object WhiteHostListHandler : (Map<String, Any?>, MethodChannel.Result) -> Unit {
  override fun invoke(paramMap: Map<String, Any?>, result: MethodChannel.Result) {
    val map = HashMap<String, Any?>()
    // The !! throws if JumpLinkHelper returns no instance.
    map.put("resultSet", JumpLinkHelper.getInstance()!!.whiteHostList.toList())
    result.success(map)
  }
}
