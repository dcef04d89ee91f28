/*
 * Asks the Flutter side to start recording by invoking "startRecord" with type "mp3" on the shared
 * channel, scheduled through application.postResult. A successful reply is logged and posted to
 * the "startRecord" bus channel; errors and missing handlers are only logged.
 */
package com.ixmeto.mixture.comm

import android.util.Log
import com.talderex.lib_offline_res_match.livedatabus.LiveDataBus
import io.flutter.plugin.common.MethodChannel

class StartRecordAction(
    private val application: AppApplication
) : () -> Unit {
    override fun invoke() {
        val param = mapOf("type" to "mp3")
        application.postResult {
            // If the channel is null, the safe call skips the request and no callback runs.
            AppApplication.channel?.invokeMethod(
                "startRecord",
                param,
                object : MethodChannel.Result {

                    override fun success(result: Any?) {
                        Log.d(application.tag, "录音已开始")
                        Log.d(application.tag, result as String)
                        LiveDataBus.get().getAliveOwnerChannel("startRecord")
                            .postValue(result)
                    }

                    override fun error(code: String?, msg: String?, details: Any?) {
                        Log.d(application.tag, "录音 错误:$msg")
                    }

                    override fun notImplemented() {
                        Log.d(application.tag, "录音 未实现")
                    }
                }
            )
        }
    }
}
