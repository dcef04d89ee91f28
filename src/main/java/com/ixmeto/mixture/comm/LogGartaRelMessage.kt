/*
 * Logs each GartaRel plugin message at debug level under "gartaRelTag"; a null message is logged
 * as "null".
 */
package com.ixmeto.mixture.comm

import android.util.Log

/**
 * 记录语音插件日志
 */
object LogGartaRelMessage : (String?) -> Unit {

    override fun invoke(msg: String?) {
        Log.d("gartaRelTag", msg.toString())
    }

}
