/*
 * Appends tagged lines to a log file in a logcat-like layout and reads log files back line by
 * line, splitting each line into a time part, a level/tag part and a message that are passed to
 * FloatingLogService.updateLog. writeExactLogByLine writes lines that fetchExactLog parses with
 * the same index rules. fetchSystemLog first has logcat dump the current buffer into the system
 * log path, then parses that file the same way.
 */
package com.talderex.lib_offline_res_match.util

import com.blankj.utilcode.util.FileIOUtils
import com.talderex.lib_offline_res_match.core.util.OfflinePkgSaveSpUtil
import com.talderex.lib_offline_res_match.service.FloatingLogService
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Date

object LogOutputUtil {

    /**
     * 格式化日志内容，并逐行写入文件
     * format : 11-04 14:18:37.044 D/CameraWraper( 8908): [open] CAMERA_OPEN_SUCCESS: id : 2, cost : 578ms
     */
    fun writeExactLogByLine(
        logTag: String,
        logContent: String,
        filePath: String = OfflinePkgSaveSpUtil.getExactLogSavePath()
    ) {
        // A new formatter is built on every call, so calls from different threads do not share
        // one.
        val time = SimpleDateFormat("MM-dd HH:mm:ss.SSS").format(Date())
        val pid = android.os.Process.myPid()
        // For example, tag "Tag", pid 8908 and content "msg" give "11-04 14:18:37.044 D/Tag(8908):
        // msg", with the level fixed at D.
        val format = "$time D/$logTag($pid): $logContent\n"
        // Append mode, so the file keeps growing with each call.
        FileIOUtils.writeFileFromString(filePath, format, true)
    }

    fun fetchExactLog() {
        val logFile = OfflinePkgSaveSpUtil.getExactLogSavePath()
        try {
            val inputStream = FileInputStream(File(logFile))
            val bufferedReader = BufferedReader(InputStreamReader(inputStream), 1024)
            var lineTxt: String? = bufferedReader.readLine()
            while (lineTxt != null) {
                // Points one character before the first '/', at the level letter. For "11-04
                // 14:18:37.044 D/Tag(8908): msg" this gives 19, so the time is substring(0, 18)
                // without the space, the tag part is "D/Tag" and the message is " msg", starting
                // after "):" with its leading space.
                val dIndex = lineTxt.indexOf('/') - 1
                val leftBracketOfP = lineTxt.indexOf('(')
                val rightBracketOfP = lineTxt.indexOf("):") + 2
                // Lines with no '/' after the first character, or no '(' after the level letter,
                // are skipped and not passed on.
                if (dIndex > 0 && leftBracketOfP != -1 && leftBracketOfP > dIndex) {
                    FloatingLogService.updateLog(
                        lineTxt.substring(0, dIndex - 1),
                        lineTxt.substring(dIndex, leftBracketOfP),
                        lineTxt.substring(rightBracketOfP)
                    )
                }
                lineTxt = bufferedReader.readLine()
            }
            bufferedReader.close()
        } catch (e: IOException) {
        }
    }

    fun fetchSystemLog() {
        val logFile = OfflinePkgSaveSpUtil.getSystemLogSavePath()
        try {
            // -d dumps the buffer and exits, and -f writes it to the file. waitFor blocks until
            // logcat finishes, so the file is complete before it is read. The "time" layout puts
            // its lines in the same shape that the parser below expects.
            Runtime.getRuntime().exec(arrayOf("logcat", "-d", "-v", "time", "-f", logFile))
                .waitFor()
            val inputStream = FileInputStream(File(logFile))
            val bufferedReader = BufferedReader(InputStreamReader(inputStream), 1024)
            var lineTxt: String? = bufferedReader.readLine()
            while (lineTxt != null) {
                val dIndex = lineTxt.indexOf('/') - 1
                val leftBracketOfP = lineTxt.indexOf('(')
                val rightBracketOfP = lineTxt.indexOf("):") + 2
                if (dIndex > 0 && leftBracketOfP != -1 && leftBracketOfP > dIndex) {
                    FloatingLogService.updateLog(
                        lineTxt.substring(0, dIndex - 1),
                        lineTxt.substring(dIndex, leftBracketOfP),
                        lineTxt.substring(rightBracketOfP)
                    )
                }
                lineTxt = bufferedReader.readLine()
            }
            bufferedReader.close()
        } catch (e: IOException) {
        }
    }
}
