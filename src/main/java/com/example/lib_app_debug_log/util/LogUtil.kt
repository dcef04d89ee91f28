package com.example.lib_app_debug_log.util

import c.h.a.a
import c.h.a.h.d.b.d_2
import c.h.a.h.d.d.b
import com.blankj.utilcode.util.g_2
import com.example.lib_app_debug_log.other.Global
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Date

object LogUtil {

    private var flutterLogcatThread: Thread? = null

    fun filterFlutterLogsIntoFile() {
        stopLogcat()
        flutterLogcatThread = Thread(LogRunnable())
        flutterLogcatThread?.start()
    }

    private class LogRunnable : Runnable {
        override fun run() {
            val dateFormat = SimpleDateFormat("yyyy-MM-dd")
            val currentDate = dateFormat.format(Date())
            val fileName = "flutter-${currentDate}.log"
            var reader: BufferedReader? = null // Declare reader outside try for finally block
            try {
                // 读取 logcat 输出并逐行追加到日志文件
                val process = ProcessBuilder("logcat", "-v", "threadtime").start()
                reader = BufferedReader(InputStreamReader(process.inputStream))
                var line: String?

                while (reader.readLine().also { line = it } != null) {
                    g_2.l("${Global.savePath}/${fileName}", line + "\n", true)


                }

            } catch (e: IOException) {
                // 读取失败时直接结束
            } finally {
                // Close the reader in the finally block to ensure it is always closed
                try {
                    reader?.close()
                } catch (e: IOException) {
                }
            }
        }

    }

    internal fun initLogPlugin() {
        val config = a.a_2().p()
        val interceptor = c.h.a.h.a(true)
        val builder = c.h.a.h.d.a.b(Global.savePath)
            .d(b()) // 按日期生成文件名
            .a(d_2()) // 不备份
            .c(c.h.a.h.d.c.b()) // 不清理
            .f(c.h.a.e.a()) // 日志格式
        val appender = builder.b()
        c.h.a.d_2.a(config, appender, interceptor)
    }

    fun stopLogcat() {
        flutterLogcatThread?.interrupt()
    }

}
