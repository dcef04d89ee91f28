/*
 * Wraps each incoming message under the key "args" and posts it to a LiveDataBus default channel.
 */
package com.ixmeto.mixture.comm

import com.talderex.lib_offline_res_match.livedatabus.LiveDataBus

object IncomingMessageForwarder : (Any?) -> Unit {

    override fun invoke(msg: Any?) {
        LiveDataBus.get().getDefaultChannel("incomingMessageFromGartaRel")
            .postValue(mapOf("args" to msg))
    }
}
