/*
 * Keeps the debug-logging state in Global and drives it from outside: init stores the environment,
 * user id and device id and starts log capture, and setEnv can later swap the environment.
 * checkOnlineDebugModeMutely asks the server at Global.env.url for version data and turns debug
 * mode on only when the returned version equals Global.APP_DEBUG_VERSION. Once that flag is set,
 * Flutter logs are filtered into a file and business logs are uploaded with the stored uid and
 * device id. Calling uploadBusinessLog before a matching check only returns false.
 */
package com.example.lib_app_debug_log.core

import android.app.Activity
import android.app.Application
import android.content.Context

import com.example.lib_app_debug_log.other.Data
import com.example.lib_app_debug_log.other.Env
import com.example.lib_app_debug_log.other.Global
import com.example.lib_app_debug_log.other.HttpCallback
import com.example.lib_app_debug_log.other.HttpRequestManager
import com.example.lib_app_debug_log.other.VersionCheckEntity
import com.example.lib_app_debug_log.util.DialogUtil
import com.example.lib_app_debug_log.util.LogUtil
import com.example.lib_app_debug_log.util.UploadLogUtil

object XsDebugPlugin {

    /**
     * The counter is reset only when an upload reports success, so after reaching printCountMax
     * each later call retries the upload; with a max of 3, calls 1 and 2 only count and call 3
     * uploads.
     */
    private fun judgeUploadCounter() {
        // 计数处理上传日志
        Global.printCount++
        if (Global.printCount >= Global.printCountMax) {
            val result = uploadBusinessLog()
            if (result) Global.printCount = 0
        }
    }

    /**
     * 检查是否为线上调试模式
     * @param activity
     * @param grayParamJson
     */
    fun checkOnlineDebugMode(
        activity: Activity, grayParamJson: String,
        leftCallback: (() -> Unit)? = null,
        rightCallBack: (() -> Unit)? = null,
        leftText: String? = null,
        rightText: String? = null
    ) {
        // The dialog is built only from the callback, so it appears only after a response whose
        // version turned debug mode on.
        checkOnlineDebugModeMutely(grayParamJson) {
            DialogUtil.showDialogToOpenDebugMode(
                data = it, activity = activity, leftCallback, rightCallBack, leftText, rightText
            )
        }
    }

    fun checkOnlineDebugModeMutely(grayParamJson: String, callback: ((Data) -> Unit)? = null) {
        val url: String = Global.env.url
        HttpRequestManager.checkNewVersionSupportGray(
            url,
            object : HttpCallback<VersionCheckEntity> {
                override fun onSuccess(result: VersionCheckEntity?) {
                    // A null response or missing data returns before the flag is touched, so the
                    // previous debug state stays in force.
                    if (result == null) return
                    val data: Data = result.data ?: return
                    val version = data.version ?: "0.0.0"
                    // The flag is overwritten on every usable response, so a non-matching version
                    // switches debug mode off again.
                    Global.appDebugTag = version == Global.APP_DEBUG_VERSION
                    if (!Global.appDebugTag) return
                    // Log filtering and the first upload happen before the caller's callback, so
                    // the dialog opens with logs already being written.
                    LogUtil.filterFlutterLogsIntoFile()
                    uploadBusinessLog()
                    callback?.invoke(data)

                }

                // A failed request leaves appDebugTag unchanged and never invokes the callback.
                override fun onFailure(e: Exception?) {
                }
            },
            grayParamJson = grayParamJson
        )
    }

    fun closeDialog() {
        Global.debugDialog?.dismiss()
    }

    /**
     * 销毁
     */
    fun destroy() {
        LogUtil.stopLogcat()
    }

    /**
     * 初始化
     */
    fun init(env: Env, uid: String, deviceId: String, context: Application) {
        Global.env = env
        Global.uid = uid
        Global.deviceId = deviceId

        LogUtil.initLogPlugin()
    }

    /**
     * 设置环境
     */
    fun setEnv(env: Env) {
        Global.env = env
    }

    /**
     * 上传日志
     */
    fun uploadBusinessLog(context: Context? = null): Boolean {
        // Without debug mode this returns false before any network call, which also keeps
        // judgeUploadCounter from resetting its count.
        if (!Global.appDebugTag) return false
        val url: String = Global.env.url
        return UploadLogUtil.uploadBusinessLog(Global.uid, Global.deviceId, url, context)
    }


}
