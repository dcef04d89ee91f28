/*
 * Answers a method-channel request for the environment with a map holding "env"; the value is the
 * constant 2, and the call's arguments are not read.
 */
package com.ixmeto.mixture.comm

import android.util.Log
import io.flutter.plugin.common.MethodChannel

/**
 *  读取
 */
object FetchGlobalEnvironmentHandler : (Map<String, Any?>, MethodChannel.Result) -> Unit {

    override fun invoke(paramMap: Map<String, Any?>, result: MethodChannel.Result) {
        val env = 2
        Log.d("methodChannelTag", "FETCH_GLOBAL_ENVIRONMENT---env->" + env)
        result.success(mapOf("env" to env))
    }

}
