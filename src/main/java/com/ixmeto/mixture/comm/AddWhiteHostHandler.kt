/*
 * Handles a Flutter method-channel call by adding the "host" argument to the JumpLinkHelper
 * white-host list and replying with the returned code.
 */
package com.ixmeto.mixture.comm

import com.braranor.web_container.commu.JumpLinkHelper
import io.flutter.plugin.common.MethodChannel

object AddWhiteHostHandler : (Map<String, Any?>, MethodChannel.Result) -> Unit {

    override fun invoke(paramMap: Map<String, Any?>, result: MethodChannel.Result) {
        // A missing or null host is passed on as an empty string.
        val host = paramMap["host"] as String? ?: ""
        val code = JumpLinkHelper.getInstance()!!.addWhiteHost(host)
        result.success(code)

    }



}
