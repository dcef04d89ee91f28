/*
 * Logs, under the tag "crashTag", the app version name and code when a context is given, then each
 * static field of android.os.Build read through reflection, one key=value pair per line in the
 * order collected.
 */
package com.ixmeto.mixture.crash

import android.content.Context
import android.os.Build
import android.util.Log
import java.lang.reflect.Modifier
import com.blankj.utilcode.util.AppUtils

object CrashLogSaveUtil {

    /**
     * 收集设备参数信息，随崩溃日志一起输出
     */
    fun collectDeviceInfo(context: Context?) {
        val infos = linkedMapOf<String, Any?>()
        if (context != null) {
            infos["versionName"] = AppUtils.getAppVersionName()
            infos["versionCode"] = AppUtils.getAppVersionCode()
        }
        // A field that cannot be read is logged and skipped, so the remaining fields are still
        // collected.
        Build::class.java.declaredFields.filter { Modifier.isStatic(it.modifiers) }.forEach {
            try {
                it.isAccessible = true
                infos[it.name] = it.get(null)
            } catch (e: Exception) {
                Log.e("crashTag", "an error occured when collect crash info", e)
            }
        }
        Log.e("crashTag", infos.entries.joinToString("\n") { "${it.key}=${it.value}" })
    }
}
