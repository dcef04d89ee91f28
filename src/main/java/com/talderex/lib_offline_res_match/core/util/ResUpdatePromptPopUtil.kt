/*
 * Shows a resource-update prompt dialog, limited by the interval carried in each PromptBean.
 * observePrompt listens on the res_update_prompt channel and hands each bean to
 * dealWithPromptInterval. That method checks a per-interval counter stored through SPUtils and,
 * when the counter is zero, schedules showDialog and records the prompt. Confirming the dialog
 * moves the package's temp directory into the active area via TempActiveOperatorUtil and then runs
 * the callback; from observePrompt, that callback posts a refresh to web_fragment_loading_toggle.
 */
package com.talderex.lib_offline_res_match.core.util

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.blankj.utilcode.util.SPUtils
import com.talderex.lib_offline_res_match.R
import androidx.fragment.app.FragmentActivity
import com.talderex.lib_offline_res_match.bean.PromptBean
import com.talderex.lib_offline_res_match.bean.RefreshBean
import com.talderex.lib_offline_res_match.livedatabus.LiveDataBus
import com.talderex.lib_offline_res_match.consts.PromoteInterval
import com.ixmeto.mixture.ui.view.CustomMessageDialog
import java.io.File
import java.util.Date

object ResUpdatePromptPopUtil {
    private fun showDialog(bean: PromptBean, callback: () -> Unit, activity: Activity) {
        // The dialog is posted to the main looper with a 500 ms delay, so a caller on any thread
        // gets it on the UI thread.
        Handler(Looper.getMainLooper()).postDelayed({
            val inflate = LayoutInflater.from(activity).inflate(R.layout.res_update_prompt, null, false)
            val dialog = CustomMessageDialog(activity, inflate, R.style.CommDialog)
            inflate.findViewById<TextView>(R.id.tv_change_log).text = bean.message
            inflate.findViewById<View>(R.id.tv_cancel).setOnClickListener {
                dialog.dismiss()
            }
            inflate.findViewById<View>(R.id.tv_ok).setOnClickListener {
                val tempBeenPath = "${OfflinePkgSaveSpUtil.tempDir}/${bean.projectName}"
                val newPath = File(tempBeenPath)
                // Without the temp directory nothing is moved and the callback is skipped, but the
                // dialog still closes.
                if (newPath.exists() && newPath.isDirectory) {
                    TempActiveOperatorUtil.tempFileAction(newPath)
                    callback()
                }
                dialog.dismiss()
            }
            dialog.setCancelable(true)
            dialog.show()
        }, 500)
    }

    /**
     * 页面观察 res_update_prompt：按 promptInterval 弹窗，确认后刷新该包的入口页面
     */
    fun observePrompt(activity: FragmentActivity) {
        // Observing with the activity as owner ties the subscription to the activity's lifecycle.
        LiveDataBus.get().getDefaultChannel<PromptBean>("res_update_prompt").observe(activity) { bean ->
            dealWithPromptInterval(bean, activity) {
                LiveDataBus.get().getDefaultChannel("web_fragment_loading_toggle").postValue(RefreshBean(false, bean.enterUrl, ""))
            }
        }
    }

    /**
     * Empties only the per-launch store; the daily and once-per-version records in PromptRecord
     * are kept.
     */
    fun clearPromptRecordOnStartup(){
        SPUtils.getInstance("PromptRecordOnStartup")
            .clear()
    }

    fun dealWithPromptInterval(it: PromptBean, activity: Activity, callback: () -> Unit) {

        Log.d("talderex_StartUpEvent", "进入弹窗逻辑")
        if (it.interval == PromoteInterval.EVERY_APP_RESTART.value) {
            Log.d("talderex_StartUpEvent", "每次重启生效")
            // This counter lives in the PromptRecordOnStartup store, so it resets whenever
            // clearPromptRecordOnStartup runs.
            val recordKey = "${it.resMd5}_${"onStartup}"}"
            val recordNum = SPUtils
                .getInstance("PromptRecordOnStartup").getInt(recordKey, 0)
            if (recordNum==0) {
                showDialog(it, callback, activity)
                Log.d("talderex_StartUpEvent", "已弹出")
                // The counter is written as soon as the dialog is scheduled, not when it is shown
                // or confirmed.
                SPUtils
                    .getInstance("PromptRecordOnStartup").put(recordKey, recordNum + 1)
            } else {
                Log.d("talderex_StartUpEvent", "设定为每次重启生效，当前启动已弹出过，不再弹出")
            }
        }else if (it.interval == PromoteInterval.EVERY_DAY_ONE_TIME.value) {
            // 按照 — 每天最多一次 计算
            val recordKey = "${it.resMd5}_${ResManifestUtil.sdf2.format(Date())}"
            // The key combines resMd5 with the current date formatted by sdf2, so each new date
            // string starts again from a zero count.
            val recordNum = SPUtils
                .getInstance("PromptRecord").getInt(recordKey, 0)
            Log.d("talderex_StartUpEvent", "每天最多提醒一次")
            if (recordNum == 0) {
                showDialog(it, callback, activity)
                Log.d("talderex_StartUpEvent", "已弹出")
                SPUtils
                    .getInstance("PromptRecord")
                    .put(recordKey, recordNum + 1)
            } else {
                Log.d("talderex_StartUpEvent", "设定为一天提醒一次，当天已经提醒过，不再弹出")
            }

        }else if (it.interval == PromoteInterval.ONLY_ONE_TIME_FOR_THIS_VERSION.value) {
            // The key is resMd5 alone in PromptRecord, which clearPromptRecordOnStartup does not
            // clear, so each package version is prompted once.
            val recordNum = SPUtils
                .getInstance("PromptRecord")
                .getInt(it.resMd5, 0)
            Log.d("talderex_StartUpEvent", "此版本只提醒一次")
            if (recordNum == 0) {
                showDialog(it, callback, activity)
                Log.d("talderex_StartUpEvent", "已弹出")
                SPUtils
                    .getInstance("PromptRecord")
                    .put(it.resMd5, recordNum + 1)
            } else {
                Log.d("talderex_StartUpEvent", "设定为此版本只提醒一次，不再提醒")
            }
        }else{
            // 其他 - 暂时不提示
            TalderexLogUtil.logStartUpEvent("promptInterval 为其他异常值" + it.interval)
        }
    }
}
