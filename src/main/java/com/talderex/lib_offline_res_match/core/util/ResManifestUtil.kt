/*
 * Reads offline package manifests stored as JSON and decides what happens to each package on disk.
 * clearResFromActive walks every project folder under the active directory, compares each
 * manifest's expireDate with the current time, and deletes expired folders once the scan is done.
 * parseManifest checks a manifest's effectiveDate and the promptStyle of its update strategy, then
 * returns a deferred action that the caller must invoke to copy the package through the supplied
 * callback. The pop style and the preload downloads run during parseManifest itself, not inside
 * the returned action. Dates with a time are parsed and formatted as "yyyy.MM.dd HH:mm" in the
 * English locale.
 */
package com.talderex.lib_offline_res_match.core.util

import android.text.TextUtils
import com.blankj.utilcode.util.FileIOUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.FileUtils
import com.talderex.lib_offline_res_match.bean.Manifest
import com.talderex.lib_offline_res_match.bean.PromptBean
import com.talderex.lib_offline_res_match.bean.RefreshBean
import com.talderex.lib_offline_res_match.bean.UpdateStrategy
import com.talderex.lib_offline_res_match.consts.PromptStyle
import com.talderex.lib_offline_res_match.core.MatchLogPrintHelper
import com.talderex.lib_offline_res_match.core.controller.ResMatchController
import com.talderex.lib_offline_res_match.livedatabus.LiveDataBus
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

object ResManifestUtil {

    /**
     * HH is the 24-hour field, e.g. "2024.05.01 13:30".
     */
    private const val FORMAT_STR = "yyyy.MM.dd HH:mm"

    private const val FORMAT_STR2 = "yyyy.MM.dd"

    /**
     * The getter builds a new SimpleDateFormat on every access, so no formatter instance is shared
     * between calls; SimpleDateFormat keeps mutable parse state.
     */
    private val sdf
        get() = SimpleDateFormat(FORMAT_STR, Locale.ENGLISH)

    /**
     * Created once on first access and then reused by every caller, unlike sdf.
     */
    val sdf2 by lazy {
        SimpleDateFormat(FORMAT_STR2, Locale.ENGLISH)
    }


    /**
     * Packs the md5, entry URL, prompt interval, prompt message and project name into a PromptBean
     * and posts it on the "res_update_prompt" channel.
     */
    private fun postValue(resMd5: String, projectName: String, entryUrl: String, updateStrategy: UpdateStrategy) {
        val promptBean = PromptBean(
            resMd5,
            entryUrl,
            updateStrategy.promptInterval,
            updateStrategy.promptMessage, projectName
        )
        //使用LiveDataBus来传消息通知前台这里的变更
        LiveDataBus.get().getDefaultChannel("res_update_prompt")
            .postValue(promptBean)

    }


    /**
     * 检查所有序列的active区域的项目是否存在过期的包
     */
    fun clearResFromActive() {
        // Each queued lambda captures its own projectDirFile, so running the queue after the loop
        // deletes exactly the folders judged expired.
        val listLambda = mutableListOf<()->Unit>()
        TalderexLogUtil.logStartUpEvent("预处理2开始，清除acive区内的过期离线包")
        val activeDir = OfflinePkgSaveSpUtil.activeDir
        // listFiles returns null when activeDir is missing or is not a directory, so the whole
        // scan does nothing in that case.
        File(activeDir).listFiles()?.forEach { projectDirFile ->  //遍历各项目文件夹
            TalderexLogUtil.logStartUpEvent("$projectDirFile")
            if (projectDirFile.isDirectory) {  //文件夹名即项目名
                val projectName = projectDirFile.name
                val file = File(OfflinePkgSaveSpUtil.getActiveManifestJsonFilePath(projectName))
                if (file.exists() && file.isFile) {
                    val jsonFromFile = FileIOUtils.readFile2String(file)
                    // Malformed JSON is caught and becomes null, so a corrupt manifest is handled
                    // the same way as an absent one below.
                    val parseObj = try {
                        GsonUtils.fromJson(jsonFromFile, Manifest::class.java)
                    } catch (exception: Exception) {
                        null
                    }
                    if (parseObj == null) {
                        TalderexLogUtil.logStartUpEvent(
                            "$file，转化对象失败，认为文件不存在"

                        )
                    } else {
                        val expireDateStr = parseObj.expireDate
                        if (expireDateStr.isEmpty()) {
                            TalderexLogUtil.logStartUpEvent(
                                "过期时间为空，认为永不过期"
                            )
                            //过期时间为空，说明不过期
                        } else {
                            // A non-empty expireDate that does not match FORMAT_STR throws
                            // ParseException, which is not caught in this method.
                            val dateExpire = sdf.parse(expireDateStr)
                            val expireTime = Calendar.getInstance()
                            expireTime.time = dateExpire
                            val currentTime = Calendar.getInstance()
                            TalderexLogUtil.logStartUpEvent(
                                "当前时间:${sdf.format(currentTime.time)} 目标时间${
                                    sdf.format(
                                        expireTime.time
                                    )
                                }"
                            )
                            // after is strict and the current time carries seconds: with
                            // expireDate "2024.05.01 13:30", the folder counts as expired at
                            // 13:30:20 but not at 13:29:59.
                            if (currentTime.after(expireTime)) {  //当前时间晚于过期时间
                                TalderexLogUtil.logStartUpEvent("离线包已过期，准备删除 $projectDirFile")
                                //遍历结束后再统一删除
                                listLambda.add{
                                    // FileUtils.delete removes the project folder together with
                                    // its contents and reports success as a boolean, which is only
                                    // logged.
                                    val deleteResult = FileUtils.delete(projectDirFile)
                                    TalderexLogUtil.logStartUpEvent("判定当前时间在过期时间之后，要删除离线包${projectDirFile}，删除${if (deleteResult) "成功" else "失败"}")
                                }
                            } else {
                                TalderexLogUtil.logStartUpEvent("离线包未过期，不必处理")
                            }
                        }
                    }
                }
            }
        }
        listLambda.forEach {
            it.invoke()
        }
    }

    /**
     * Returns null when the temp manifest is missing, is not a regular file, or fails to parse, so
     * callers cannot tell these cases apart.
     */
    fun obtainTempManifestObj(projectName: String): Manifest? {
        val manifestFile =
            File(OfflinePkgSaveSpUtil.getTempManifestJsonFilePath(projectName))
        if (manifestFile.exists() && manifestFile.isFile) {
            val jsonFromFile = FileIOUtils.readFile2String(manifestFile)
            return try {
                GsonUtils.fromJson(jsonFromFile, Manifest::class.java)
            } catch (exception: Exception) {
                null
            }
        }
        return null
    }



    /**
     * 处理manifest的各种解析和拷贝的操作
     * @param manifest
     * @param file
     * @param resMd5
     * @param projectName
     */
    fun parseManifest(
        manifest: Manifest?,
        file: File,
        resMd5: String,
        projectName: String,
        callback:(File)->Unit
    ): (() -> Unit) {
        // The returned lambda is the deferred effect. Only the SILENCE and FORCE branches return
        // lambdas that copy files. Every other path returns a lambda that only logs or does
        // nothing.
        TalderexLogUtil.logStartUpEvent("$projectName manifest解析流程开始")
        if (manifest == null) {
            return {
                TalderexLogUtil.logStartUpEvent("manifest是空")
            }
        }
        manifest.run {
            val updateStrategyTemp = this.updateStrategy
            if (updateStrategyTemp == null) {
                return {
                    TalderexLogUtil.logStartUpEvent("manifest.updateStrategy 是空")
                }
            } else {

                var effectiveDateStr =
                    this.effectiveDate
                if (TextUtils.isEmpty(this.effectiveDate)) {
                    // This time lies in the past, so the before check below is false and the
                    // package takes effect immediately.
                    effectiveDateStr =
                        "1970.1.1 1:00" //如果effectiveDate为空，就立即生效
                    TalderexLogUtil.logStartUpEvent("生效时间为空，默认设置生效时间为1970.1.1 1:00,表示立即生效")
                } else {
                    TalderexLogUtil.logStartUpEvent("effectiveDateStr:$effectiveDateStr")
                }
                val dateEffect = sdf.parse(effectiveDateStr)
                val effectTime = Calendar.getInstance()
                effectTime.time = dateEffect
                val currentTime = Calendar.getInstance()
                TalderexLogUtil.logStartUpEvent(
                    "当前时间:${sdf.format(currentTime.time)} <->目标时间 ${
                        sdf.format(
                            effectTime.time
                        )
                    }"
                )
                // Returning here also skips the preload downloads further down, so nothing about
                // this manifest is acted on before its effective time.
                if (currentTime.before(effectTime)) {
                    //当前时间在生效时间以前，不动他
                    return {
                        TalderexLogUtil.logStartUpEvent("判定当前时间在生效时间之前，不准生效")
                    }
                }

                //这个时候 代表此时处于 生效时间之后，可以直接进行判定

                val promptStyle = updateStrategyTemp.promptStyle
                when (promptStyle) {
                    PromptStyle.SILENCE.value -> { //静默拷贝
                        return {
                                TalderexLogUtil.logStartUpEvent("生效策略为：静默更新，直接转移即可，但是不刷新页面")

                            // The copy itself is whatever the caller passed as callback; no
                            // refresh message is posted in this branch.
                            callback(file)

                            TalderexLogUtil.logStartUpEvent("判定当前时间在生效时间之后，准予生效，现在拷贝到生效区")
                        }
                    }
                    PromptStyle.FORCE.value -> {
                        return {
                            TalderexLogUtil.logStartUpEvent("生效策略为：强制更新，直接转移即可,然后刷新页面")
                            callback(file)
                            MatchLogPrintHelper.d(
                                "LiveDataBusTag",
                                "强制更新包发消息- ${manifest.entryURL}"

                            )
                            // The refresh is posted after callback returns, so listeners on
                            // "web_fragment_loading_toggle" get the entry URL only once the copy
                            // call has finished.
                            LiveDataBus.get().getDefaultChannel("web_fragment_loading_toggle")
                                .postValue(
                                    RefreshBean(
                                        false,
                                        manifest.entryURL, ""
                                    )
                                )

                            TalderexLogUtil.logStartUpEvent("判定当前时间在生效时间之后，准予生效，现在拷贝到生效区")
                        }
                    }
                    PromptStyle.POP.value -> {
                        TalderexLogUtil.logStartUpEvent("生效策略为：弹窗提醒,进入相应页面之后将会弹窗")
                        // The prompt is posted immediately while parseManifest runs, and callback
                        // is never called on this path, so no files are copied here.
                        postValue(resMd5, projectName, manifest.entryURL, updateStrategyTemp)
                    }
                    else -> {
                        // An unrecognised promptStyle copies nothing but still falls through to
                        // the preload step.
                        TalderexLogUtil.logStartUpEvent("promptStyle为其他异常值")
                    }
                }
                // This step is only reached for the POP and unrecognised styles, because SILENCE
                // and FORCE return earlier. Each URL is handed to
                // ResMatchController.downloadOnlineRes during this call.
                val resources = this.preLoadResources
                resources?.let {
                    TalderexLogUtil.logStartUpEvent("检测到预加载资源list，开始缓存")
                    //执行操作，将这些资源储存
                    resources.forEach { url ->
                        ResMatchController.downloadOnlineRes(url)
                    }
                }
            }
        }
        // The empty action returned for the POP and unrecognised styles, whose work, if any, has
        // already happened above.
        return {

        }
    }

}
