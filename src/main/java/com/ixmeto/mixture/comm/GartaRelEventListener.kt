/*
 * Forwards each event map from the GartaRel plugin, null included, onto the
 * "eventListenerFromGartaRel" LiveDataBus channel with postValue.
 */
package com.ixmeto.mixture.comm

import com.talderex.lib_offline_res_match.livedatabus.LiveDataBus

object GartaRelEventListener : (Map<String, Any?>?) -> Unit {

    override fun invoke(event: Map<String, Any?>?) {
        LiveDataBus.get()
            .getAliveOwnerChannel<Map<String, Any?>>("eventListenerFromGartaRel")
            .postValue(event)
    }

}
