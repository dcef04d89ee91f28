/*
 * Reads "host" from the call arguments, removes it from the JumpLinkHelper white-host list and
 * replies with the returned code.
 */
package com.ixmeto.mixture.comm

import com.braranor.web_container.commu.JumpLinkHelper
import io.flutter.plugin.common.MethodChannel

/**
 * 移除白名单
 */
object RemoveWhiteHostHandler : (Map<String, Any?>, MethodChannel.Result) -> Unit {

    override fun invoke(paramMap: Map<String, Any?>, result: MethodChannel.Result) {
        // A missing or null host is passed on as an empty string.
        val host = paramMap["host"] as String? ?: ""
        val code = JumpLinkHelper.getInstance()!!.removeWhiteHostList(host)
        result.success(code)
    }

}
