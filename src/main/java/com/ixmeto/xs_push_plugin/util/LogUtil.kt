/*
 * Logs error and debug messages under the XS_PUSH_TAG tag.
 */
package com.ixmeto.xs_push_plugin.util

import android.util.Log

object LogUtil {

    @JvmStatic
    fun e(message: String) {
        Log.e("XS_PUSH_TAG", message)
    }

    fun d(message: String) {
        Log.d("XS_PUSH_TAG", message)
    }

}
