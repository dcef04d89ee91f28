/*
 * Entry point for the offline resource library. init wires up the shared context, the app package
 * name supplier, FileDownloader with 15 s timeouts, the update server base URL, the env-keyed
 * SharedPreferences helper and the HTML rebuild helper. It then registers a startup hook that
 * requests a resource update and passes the success flag and parsed H5 address to the caller's
 * callback. requestResUpdate runs the same request on demand.
 */
package com.talderex.lib_offline_res_match.open

import android.app.Application
import android.content.Context

import com.blankj.utilcode.util.SPUtils
import com.liulishuo.filedownloader.FileDownloader
import com.liulishuo.filedownloader.connection.FileDownloadUrlConnection
import com.liulishuo.filedownloader.services.DownloadMgrInitialParams
import com.talderex.lib_offline_res_match.context.ContextDep
import com.talderex.lib_offline_res_match.core.controller.ResUpdateController
import com.talderex.lib_offline_res_match.core.controller.StartUpEventController
import com.talderex.lib_offline_res_match.core.util.HtmlFileRebuildUtil
import com.talderex.lib_offline_res_match.core.util.OfflinePkgSaveSpUtil
import com.talderex.lib_offline_res_match.core.util.OfflineUpdateHttpUtil
import com.talderex.lib_offline_res_match.util.MimeTypeMapUtil

object OfflinePlugin {
    /**
     * 用于筛选加载离线包中的资源
     * 请注意:这里的fileExtWithDot中的文件类型,前面需要加".",例如.jpg,而不是jpg
     * @param mimeType 必须按照 http规范
     */
    fun addFilterRule(fileExtWithDot:String,mimeType:String) {
        // Rules go into MimeTypeMapUtil keyed by the dot-prefixed extension, e.g. ".jpg" with
        // "image/jpeg".
        MimeTypeMapUtil.addRule(fileExtWithDot, mimeType)
    }

    /**
     * 环境区分
     */
    enum class Env(val value:String){
        RELEASE("release"),
        UAT("uat"),
        DEV("dev"),
        CUSTOM("custom")
    }

    /**
     * @param appNameFunc 一个返回App包名的方法
     *
     */
    fun init(context: Context,
             env: Env,
             appNameFunc:()->String,
             callbackWhenOfflineUpdateFinished:(Boolean/*true=更新成功  false=更新失败*/,String /*更新解析出来的H5地址*/)->Unit
    ) {
        //初始化
        ContextDep.init(context)
        //存储App包名
        ResUpdateController.initAppPackageNameFunc(appNameFunc)

        //获取App级别上下文 以便于获取相关全局服务
        val application: Application = context.applicationContext as Application

        // The returned maker holds the download settings; they take effect only once commit is
        // called below.
        val initCustomMaker: DownloadMgrInitialParams.InitCustomMaker = FileDownloader.setupOnApplicationOnCreate(application)
        val connectionConfig = FileDownloadUrlConnection.Configuration()
        // Both connect and read time out after 15000 ms (15 s).
        connectionConfig.connectTimeout(15000)
        connectionConfig.readTimeout(15000)
        initCustomMaker
            .connectionCreator(FileDownloadUrlConnection.Creator(connectionConfig))
            .commit()

        //根据环境选择版本服务地址；App 设置了版本服务地址 (BaseUrl 的 updateUrl) 时用它
        OfflineUpdateHttpUtil.init {
            // A non-empty updateUrl in the "BaseUrl" preferences file overrides the env mapping.
            // CUSTOM and any unmatched env fall back to the release address.
            SPUtils.getInstance("BaseUrl").getString("updateUrl").takeIf { it.isNotEmpty() } ?: when (env.value) {
                Env.RELEASE.value -> "https://release.offline.example"
                Env.DEV.value -> "http://172.16.8.180:3008"
                Env.UAT.value -> "https://uat.offline.example"
                else -> "https://release.offline.example"
            }
        }

        // The env string, such as "uat", is handed over as a supplier.
        OfflinePkgSaveSpUtil.init {
            env.value
        }


        // Both suppliers given here return empty strings.
        HtmlFileRebuildUtil.init(
            {""}
            ,{""}
        )

        // The update request waits until the startup event fires, not until init runs.
        StartUpEventController.regOnStartup {
            ResUpdateController.requestNetResViaFlutter { isSuccess, resString ->
                callbackWhenOfflineUpdateFinished(isSuccess, resString)
            }
        }
    }

    /**
     * Runs the same request and callback forwarding as the startup hook, but on demand.
     */
    fun requestResUpdate(callbackWhenOfflineUpdateFinished: (Boolean/*true=更新成功 false=更新失败*/, String/*更新解析出来的H5地址*/) -> Unit){
        ResUpdateController.requestNetResViaFlutter { isSuccess, resString ->
            callbackWhenOfflineUpdateFinished(isSuccess, resString)
        }
    }

}
