/*
 * Copies every line of the device logcat, with no filtering, into a dated file under
 * Global.savePath on a background thread, and sets up XLog to write both to the Android log and to
 * date-named files in that same directory. filterFlutterLogsIntoFile and stopLogcat are
 * synchronized on this object and share the thread and runnable fields. Starting always stops the
 * previous capture first, so the fields refer to at most one capture. Stopping needs two steps, an
 * interrupt and a process destroy, because the reader blocks in readLine.
 */
package com.example.lib_app_debug_log.util

import com.elvishew.xlog.LogConfiguration
import com.elvishew.xlog.printer.file.backup.NeverBackupStrategy
import com.elvishew.xlog.printer.file.naming.DateFileNameGenerator
import com.blankj.utilcode.util.FileIOUtils
import com.example.lib_app_debug_log.other.Global
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Date

object LogUtil {

    private var flutterLogcatThread: Thread? = null
    private var flutterLogcatRunnable: LogRunnable? = null

    @Synchronized
    fun filterFlutterLogsIntoFile() {
        // Stops the old capture before its references are overwritten, so its logcat process does
        // not keep running unreachable.
        stopLogcat()
        flutterLogcatRunnable = LogRunnable()
        flutterLogcatThread = Thread(flutterLogcatRunnable)
        flutterLogcatThread?.start()
    }

    private class LogRunnable : Runnable {
        /**
         * The running logcat; destroying it ends the blocking read, which an interrupt does not.
         */
        @Volatile
        var process: Process? = null

        override fun run() {
            // The date is read once, when the capture starts, so a capture that runs past midnight
            // keeps appending to the file named for its start day.
            val dateFormat = SimpleDateFormat("yyyy-MM-dd")
            val currentDate = dateFormat.format(Date())
            val fileName = "flutter-${currentDate}.log"
            var reader: BufferedReader? = null // Declare reader outside try for finally block
            try {
                // 读取 logcat 输出并逐行追加到日志文件
                val process = ProcessBuilder("logcat", "-v", "threadtime").start()
                // The process is published before reading begins, so stopLogcat can destroy it
                // from another thread.
                this.process = process
                // stopLogcat() may have run before the process was there
                if (Thread.currentThread().isInterrupted) process.destroy()
                reader = BufferedReader(InputStreamReader(process.inputStream))
                var line: String?

                while (reader.readLine().also { line = it } != null) {
                    // Each line reopens the file in append mode, so earlier content from the same
                    // day is kept.
                    FileIOUtils.writeFileFromString("${Global.savePath}/${fileName}", line + "\n", true)


                }

            } catch (e: IOException) {
                // 读取失败时直接结束
            } finally {
                // Close the reader in the finally block to ensure it is always closed
                try {
                    reader?.close()
                } catch (e: IOException) {
                }
                // The local process is scoped to the try block, so this destroys the field; it is
                // null if ProcessBuilder.start threw.
                process?.destroy()
            }
        }

    }

    /**
     * Builds a file printer that never backs up or cleans files, so files under Global.savePath
     * accumulate until something else removes them.
     */
    internal fun initLogPlugin() {
        val config = LogConfiguration.Builder().build()
        val androidPrinter = com.elvishew.xlog.printer.AndroidPrinter(true)
        val builder = com.elvishew.xlog.printer.file.FilePrinter.Builder(Global.savePath)
            .fileNameGenerator(DateFileNameGenerator()) // 按日期生成文件名
            .backupStrategy(NeverBackupStrategy()) // 不备份
            .cleanStrategy(com.elvishew.xlog.printer.file.clean.NeverCleanStrategy()) // 不清理
            .flattener(com.elvishew.xlog.flattener.ClassicFlattener()) // 日志格式
        val filePrinter = builder.build()
        com.elvishew.xlog.XLog.init(config, filePrinter, androidPrinter)
    }

    @Synchronized
    fun stopLogcat() {
        // If the process is not set yet, the interrupt flag is what the runnable checks right
        // after it starts logcat.
        flutterLogcatThread?.interrupt()
        flutterLogcatRunnable?.process?.destroy()
    }

}
