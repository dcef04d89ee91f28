/*
 * Sends debug log lines to an injected printer when one is set, and otherwise to Android's Log.d;
 * injecting null brings back the Log.d default.
 */
package com.talderex.lib_offline_res_match.core

import android.util.Log

object MatchLogPrintHelper {

    var logPrintFunc: ((String, String) -> Unit)? = null

    fun d(tag: String, content: String) {
        if (logPrintFunc == null) {
            Log.d(tag, content)
        } else {
            logPrintFunc?.invoke(tag, content)
        }
    }

    fun injectLogPrintFunc(logPrint: ((String, String) -> Unit)?) {
        this.logPrintFunc = logPrint
    }
}
