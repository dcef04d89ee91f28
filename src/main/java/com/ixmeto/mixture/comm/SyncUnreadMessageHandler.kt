package com.ixmeto.mixture.comm

import com.talderex.lib_offline_res_match.livedatabus.LiveDataBus
import io.flutter.b.a.k_2.d_2

internal object SyncUnreadMessageHandler : (Map<String, Any?>, d_2) -> Unit {
  override fun invoke(paramMap: Map<String, Any?>, result: d_2) {
    // Passes the whole argument map on to syncUnreadMessageCount subscribers.
    LiveDataBus.get()
      .getDefaultChannel<Any>("syncUnreadMessageCount")
      .postValue(paramMap)
  }
}
