/*
 * Fetches the server's list of offline packages and compares it with the packages in the active
 * directory. Local packages the server no longer lists are deleted, and each new or changed
 * package goes through a chain of six handlers. requestNetRes throttles requests using lastTime
 * and moves the work onto an IO pool, while requestNetResViaFlutter skips the throttle. The
 * success path of startDownload runs compareData and then downloadParallel. totalTaskSize and
 * currentTaskSize are guarded by this object's lock; tryNext counts finished packages and calls
 * the stored callback once both counts match.
 */
package com.talderex.lib_offline_res_match.core.controller

import android.text.TextUtils
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ThreadUtils
import com.talderex.lib_offline_res_match.base.HttpCallback
import com.talderex.lib_offline_res_match.bean.JsonRootBean
import com.talderex.lib_offline_res_match.bean.OfflinePackages
import com.talderex.lib_offline_res_match.core.handler.MetaJsonWriteHandler
import com.talderex.lib_offline_res_match.core.handler.ResDownloadHandler
import com.talderex.lib_offline_res_match.core.handler.ResHandler
import com.talderex.lib_offline_res_match.core.handler.ResMd5CheckHandler
import com.talderex.lib_offline_res_match.core.handler.ResStructureCheckHandler
import com.talderex.lib_offline_res_match.core.handler.ResUnzipHandler
import com.talderex.lib_offline_res_match.core.handler.TempTransHandler
import com.talderex.lib_offline_res_match.core.util.OfflinePkgSaveSpUtil
import com.talderex.lib_offline_res_match.core.util.OfflineUpdateHttpUtil
import com.talderex.lib_offline_res_match.core.util.TalderexLogUtil
import com.talderex.lib_offline_res_match.core.util.UpdateTrigger
import com.talderex.lib_offline_res_match.util.ThreadPool
import java.util.concurrent.ExecutorService

object ResUpdateController {

    //上次请求的时间
    private var lastTime = 0L

    /**
     * IO pool used only by requestNetRes; startDownload itself sends the request through
     * ThreadPool.
     */
    private var threadPool: ExecutorService = ThreadUtils.getIoPool()

    //任务总数
    private var totalTaskSize: Int = 0

    //当前已经完成的任务数
    private var currentTaskSize: Int = 0

    /**
     * Set by downloadParallel: a batch that starts while another is still running joins it, and
     * the callers of both are told when all their packages have ended.
     */
    private var actionWhenUpdateFinished: ((Boolean, String) -> Unit)? = null

    /**
     * When set, startDownload reads the package name from this and stores it in SPUtils; when it
     * is not set, the last stored name is used.
     */
    private var appPackageNameFunc: (() -> String)? = null

    /**
     * @param localList 本地的资源
     * @param netList   线上需要的资源
     * @return          下载list
     */
    internal fun compareData(
        localList: List<OfflinePackages>,
        netList: List<OfflinePackages>
    ): List<OfflinePackages> {
        // Matching is by projectName only. For example, local A (md5 x) and B against server A
        // (md5 y) and C gives [A, C], and B's directory is deleted.
        val needUpdateList = ArrayList<OfflinePackages>()
        // With an empty server list, the method returns before step 3, so no local directory is
        // deleted.
        if (netList.isEmpty()) {
            return needUpdateList
        }
        // 1. 找出本地有，线上也有，但是md5不相等的包
        netList.forEach { itNet ->
            localList.forEach { itLocal ->
                if (itNet.manifest.projectName == itLocal.manifest.projectName) {
                    log(
                        "找到了${itNet.manifest.projectName} 相同名字的包," +
                            "现在对比版本号 - 老的version=${itLocal.manifest.version}->" +
                            " 新的versiob=${itNet.manifest.version} 老的fileMd5=${itLocal.fileMd5}->" +
                            " 新的fileMd5=${itNet.fileMd5}"
                    )
                    if (itNet.fileMd5 != itLocal.fileMd5) {
                        log("${itNet.manifest.projectName} 模块需要更新离线资源")
                        needUpdateList.add(itNet)
                    }
                }
            }
        }
        // 2. 找出线上有，但是本地没有的差异资源
        val onlineDiffList = getDiffList(netList, localList)
        log("找出线上有，但是本地没有的差异资源，也要下载,数量为:${onlineDiffList.size},这些包将会被默认成为强更离线包")
        needUpdateList.addAll(onlineDiffList)
        // 3. 找出本地有，但是线上没有的差异资源
        val localDiffList = getDiffList(localList, netList)
        log("找出本地有，但是线上没有的差异资源,数量为:${localDiffList.size} 本地文件都要删除记录")
        localDiffList.forEach {
            // A failed delete is only logged; the comparison result does not change.
            val removeResult =
                FileUtils.delete("${OfflinePkgSaveSpUtil.getActiveDir()}/${it.manifest.projectName}")
            log("执行移除的结果${it.manifest.projectName} 是 ${if (removeResult) "成功" else "失败"}")
        }

        needUpdateList.forEach {
            log("经过对比得出，总共需要下载的文件为:${it.downloadPath}")
        }

        return needUpdateList
    }

    /**
     * Returns, in their original order, the entries of aList whose projectName appears nowhere in
     * bList.
     */
    private fun getDiffList(
        aList: List<OfflinePackages>,
        bList: List<OfflinePackages>
    ): List<OfflinePackages> {
        val onlineDiffList = ArrayList<OfflinePackages>()
        onlineDiffList.addAll(aList)
        onlineDiffList.removeAll { itNew ->
            var isFind = false
            bList.forEach { itLocal ->
                if (itNew.manifest.projectName == itLocal.manifest.projectName) {
                    isFind = true
                    // This return only ends the current lambda call, so the scan continues over
                    // the rest of bList; isFind stays true either way.
                    return@forEach
                }
            }
            isFind
        }
        return onlineDiffList

    }

    internal fun startDownload(
        actionWhenUpdateFinished: ((Boolean, String) -> Unit)? = null
    ) {
        // Calling the function also saves its result, so a later run without the function still
        // has the last known name.
        val appPackageName = if (appPackageNameFunc == null) {
            SPUtils.getInstance().getString("appPackageNameFunc", "")
        } else {
            appPackageNameFunc?.invoke().apply {
                SPUtils.getInstance().put("appPackageNameFunc", this)
            }
        }
        log("当前app包名是：$appPackageName")
        // If getInstance() returns null, the safe call skips the request and no callback is made.
        ThreadPool.getInstance()?.execute {
            OfflineUpdateHttpUtil.downloadOfflinePackageByPost2(
                appPackageName ?: "",
                AppUtils.getAppVersionName(),
                object : HttpCallback<JsonRootBean?> {
                    override fun onFailure(e: Exception?) {
                        log("请求失败 $e")
                        // Resetting lastTime lets the next requestNetRes go out at once instead of
                        // waiting out UpdateTrigger.minDuration.
                        lastTime = 0L
                        actionWhenUpdateFinished?.let { it(false, "请求失败 $e") }
                    }

                    override fun onSuccess(bean: JsonRootBean?) {
                        log("请求成功，结果为：HttpCallbackTag:${GsonUtils.toJson(bean)}")
                        // A null body and a non-200 code both report false. An empty package list
                        // reports true and leaves local packages untouched.
                        if (bean == null) {
                            log("result是空，流程终止")
                            actionWhenUpdateFinished?.let { it(false, "result是空，流程终止") }
                            return
                        }
                        if (bean.code != 200) {
                            log("服务器返回异常")
                            actionWhenUpdateFinished?.let { it(false, "服务器返回异常") }
                            return
                        }
                        val netPackages = bean.data ?: emptyList()
                        if (netPackages.isEmpty()) {
                            log("netPackages 是空，流程终止")
                            actionWhenUpdateFinished?.let { it(true, "netPackages 是空，流程终止") }
                            return
                        }
                        //读取本地资源
                        val localPackages = StartUpEventController.readActiveDir()
                        //比对，得出需要下载的文件
                        val needUpdateList = compareData(localPackages, netPackages)
                        log("得出需要下载的文件数量为:${needUpdateList.size}")
                        //开始下载
                        downloadParallel(needUpdateList, actionWhenUpdateFinished)
                    }
                })
        }
    }


    /**
     * 并行下载
     */
    internal fun downloadParallel(
        needUpdateList: List<OfflinePackages>,
        actionWhenUpdateFinished: ((Boolean, String) -> Unit)? = null
    ) {
        // An empty list reports success immediately and leaves a running batch as it is.
        if (needUpdateList.isEmpty()) {
            log("需要下载的文件数量是0")
            actionWhenUpdateFinished?.invoke(true, "需要下载的文件个数是0,所有文件都是最新")
            return
        }
        ResMatchController.cleanLazyMap()
        // Set before any chain starts, so tryNext finishes the batch only after this many
        // completions. Counters reset per batch, unless one is still running: then these packages
        // join it and its callback is called along with this one.
        synchronized(this) {
            // Equal counters mean no batch is running. For example, if three packages are running
            // with one done and two more arrive, the total becomes 5 and the combined callback
            // fires on the fifth tryNext.
            if (currentTaskSize == totalTaskSize) {
                currentTaskSize = 0
                totalTaskSize = 0
                this.actionWhenUpdateFinished = actionWhenUpdateFinished
            } else {
                val earlier = this.actionWhenUpdateFinished
                this.actionWhenUpdateFinished = { isSuccess, msg ->
                    earlier?.invoke(isSuccess, msg)
                    actionWhenUpdateFinished?.invoke(isSuccess, msg)
                }
            }
            // The total is raised before any chain starts, so an early tryNext cannot find the
            // counts equal while packages are still being queued.
            totalTaskSize += needUpdateList.size
        }
        // Each package gets its own chain of handlers: download, MD5 check, unzip, structure
        // check, meta JSON write and temp transfer, in that order. proceed() is called on each
        // chain in turn.
        needUpdateList.forEach { itPackages ->
            val downloadProcess = ResHandler.ResHandlerChain(
                listOf<ResHandler>(
                    ResDownloadHandler(),
                    ResMd5CheckHandler(),
                    ResUnzipHandler(),
                    ResStructureCheckHandler(),
                    MetaJsonWriteHandler(),
                    TempTransHandler()
                ),
                itPackages
            )
            downloadProcess.proceed()
        }
    }

    fun initAppPackageNameFunc(funcPackageString: (() -> String)) {
        appPackageNameFunc = funcPackageString
    }

    fun log(logContent: String) {
        TalderexLogUtil.logResUpdateEvent(logContent)
    }

    /**
     * 请求网络离线包
     */
    fun requestNetRes(failedToTryAgain: ((Boolean, String) -> Unit)? = null) {
        // For example, with minDuration at 60000 ms and the last request 20000 ms ago, the
        // callback gets false and a remaining time of 40000.
        val time = System.currentTimeMillis() - lastTime
        if (System.currentTimeMillis() - lastTime < UpdateTrigger.minDuration) {
            failedToTryAgain?.invoke(
                false,
                "开始请求网络离线包....发送间隔太短，不去请求 剩余${UpdateTrigger.minDuration - time}"
            )
            return
        }
        // lastTime is stamped before the request is sent, so calls made while it is in flight are
        // throttled; onFailure sets it back to 0.
        lastTime = System.currentTimeMillis()
        log("开始请求网络离线包....requestOfflinePackage")
        // There are two hops: this pool runs startDownload, which then queues the HTTP call on
        // ThreadPool.
        threadPool.execute {
            startDownload(failedToTryAgain)
        }
    }

    /**
     * 更新完离线资源后，会回调到flutter那边
     */
    fun requestNetResViaFlutter(pkgUpdateCallFlutterFunc: (Boolean, String) -> Unit) {
        // This path neither checks nor updates lastTime, and it runs startDownload on the caller's
        // thread.
        startDownload(pkgUpdateCallFlutterFunc)
    }


    /***
     * 展示激活列表
     */
    fun showOfflinePackageBean(): List<String> {
        val activePackages = StartUpEventController.readActiveDir()
        val msgList = ArrayList<String>()
        for (offlinePackageBean in activePackages) {
            var hashCode: CharSequence = ""
            try {
                // The hash is the text between the first "_" and ".zip"; for example,
                // "pkg_ab12.zip" gives "ab12". If ".zip" is missing, subSequence throws and the
                // hash stays empty.
                hashCode = offlinePackageBean.downloadPath.subSequence(
                    offlinePackageBean.downloadPath.indexOf("_") + 1,
                    offlinePackageBean.downloadPath.indexOf(".zip")
                )
            } catch (ignored: Exception) {

            }
            var msg =
                "${offlinePackageBean.manifest.projectName}||${offlinePackageBean.manifest.version}||$hashCode"
            // Each manifest's raw JSON is appended under its own heading only when it is
            // non-empty.
            if (!TextUtils.isEmpty(offlinePackageBean.manifestJsonContent)) {
                msg += "\n\n manifest.json \n"
                msg += offlinePackageBean.manifestJsonContent
            }
            if (!TextUtils.isEmpty(offlinePackageBean.manifestEnvJsonContent)) {
                msg += "\n\n manifest_env.json \n"
                msg += offlinePackageBean.manifestEnvJsonContent
            }
            msgList.add(msg)
        }
        return msgList
    }

    /**
     * 尝试去执行其他的任务
     */
    fun tryNext(offlinePackages: OfflinePackages, res: Boolean) {
        // This uses the same lock as the counter block in downloadParallel, so a joining batch
        // cannot change the total between the increment and the check.
        synchronized(this) {
            currentTaskSize++
            log("当前包处理完毕：${offlinePackages.manifest.projectName} 处理结果为:$res totalTaskSize:$totalTaskSize  currentTaskSize = $currentTaskSize")
            // The per-package result is only logged; the batch callback always gets true.
            // Afterwards the counters stay equal, which tells downloadParallel to start a fresh
            // batch.
            if (currentTaskSize == totalTaskSize) {
                log("并行下载流程完毕，可以进行跳转")
                actionWhenUpdateFinished?.invoke(true, "更新结束")
            } else {
                log("尚且存在其他包的处理流程没有走完，还需等待")
            }
        }
    }

}
