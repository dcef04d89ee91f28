/*
 * Wraps any incoming GartaRel message under the key "args" and posts it to LiveDataBus's
 * "incomingMessageFromGartaRel" default channel.
 */
package com.ixmeto.mixture.comm

import com.talderex.lib_offline_res_match.livedatabus.LiveDataBus

object IncomingMessageEvent : (Any?) -> Unit {

    override fun invoke(any: Any?) {
        LiveDataBus.get().getDefaultChannel<Map<String, Any?>>("incomingMessageFromGartaRel")
            .postValue(mapOf("args" to any))
    }

}
