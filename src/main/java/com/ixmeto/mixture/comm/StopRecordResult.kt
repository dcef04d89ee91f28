/*
 * Handles the reply to a stop-recording call: success logs the result and posts it to the
 * "stopRecord" bus channel, while error and notImplemented only log.
 */
package com.ixmeto.mixture.comm

import android.util.Log
import com.talderex.lib_offline_res_match.livedatabus.LiveDataBus
import io.flutter.plugin.common.MethodChannel

class StopRecordResult(private val application: AppApplication) :
    MethodChannel.Result {
    override fun success(result: Any?) {
        Log.d(application.tag, "录音已结束")
        // A null or non-String result throws here, so the post is skipped.
        Log.d(application.tag, result as String)
        LiveDataBus.get().getAliveOwnerChannel("stopRecord")
            .postValue(result)
    }

    override fun error(code: String?, msg: String?, details: Any?) {
        Log.d(application.tag, "录音 错误:$msg")
    }

    override fun notImplemented() {
        Log.d(application.tag, "录音 未实现")
    }
}
