/*
 * Sends offline-package logs through one private log function under three tags made of
 * OfflinePackageUtilTag plus a suffix, such as OfflinePackageUtilTag_StartUpEvent.
 */
package com.talderex.lib_offline_res_match.core.util

import com.talderex.lib_offline_res_match.consts.CommConst
import com.talderex.lib_offline_res_match.core.MatchLogPrintHelper
import com.talderex.lib_offline_res_match.service.FloatingLogService
import com.talderex.lib_offline_res_match.util.LogOutputUtil

/**
 * 离线包模块的日志：打印，并在悬浮日志窗开启或调试时写入精确日志文件（悬浮窗按 OfflinePackageUtilTag 过滤）
 */
object TalderexLogUtil {
    private const val TAG = "OfflinePackageUtilTag"

    fun logStartUpEvent(content: String) = log("${TAG}_StartUpEvent", content)

    fun logResUpdateEvent(content: String) = log("${TAG}_ResUpdateEvent", content)

    fun logResMatchEvent(content: String) = log("${TAG}_ResMatchEvent", content)

    private fun log(tag: String, content: String) {
        // Every entry is printed.
        MatchLogPrintHelper.d(tag, content)
        // An entry is written to the exact log file only when IS_DEBUG is set or the floating log
        // service is started.
        if (CommConst.IS_DEBUG || FloatingLogService.isStarted) {
            LogOutputUtil.writeExactLogByLine(tag, content)
        }
    }
}
