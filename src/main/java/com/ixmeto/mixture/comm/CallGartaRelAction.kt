/*
 * Wraps one dial request as a no-argument action; invoking it passes the three stored values to
 * GartaRelPlugin.call unchanged, in constructor order.
 */
package com.ixmeto.mixture.comm

import gartarel.plugin.GartaRelPlugin

/**
 *  拨号
 */
class CallGartaRelAction(
    private val obClid: String,
    private val phoneNumBuffer: String,
    private val requestUniqueId: String,
) : () -> Unit {

    override fun invoke() {
        GartaRelPlugin.call(obClid, phoneNumBuffer, requestUniqueId)
    }

}
