/*
 * Forwards the whole argument map unchanged to the syncUnreadMessageCount bus channel. postValue
 * delivers it to observers on the main thread. No reply is sent.
 */
package com.ixmeto.mixture.comm

import com.talderex.lib_offline_res_match.livedatabus.LiveDataBus
import io.flutter.plugin.common.MethodChannel

internal object SyncUnreadMessageHandler : (Map<String, Any?>, MethodChannel.Result) -> Unit {
  override fun invoke(paramMap: Map<String, Any?>, result: MethodChannel.Result) {
    LiveDataBus.get()
      .getDefaultChannel<Any>("syncUnreadMessageCount")
      .postValue(paramMap)
  }
}
