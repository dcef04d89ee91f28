/*
 * Sends each log line to debug logcat; null logs as "null".
 */
package com.ixmeto.mixture.comm

import android.util.Log

object LoginGartaRelMd5Logger : (String?) -> Unit {
    override fun invoke(log: String?) {
        Log.d("gartaRelTag", log.toString())
    }
}
