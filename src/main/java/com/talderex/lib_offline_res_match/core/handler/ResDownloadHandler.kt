/*
 * Downloads a package's zip into the temp directory as "<projectName>.zip" and drives the chain
 * from the download callbacks rather than from handle itself. On success the returned path is
 * stored in pkg.localPath for the next handler and the chain continues. On failure the package
 * ends with a false result. Progress goes to onProgress, which publishes it on a LiveDataBus
 * channel unless the prompt style is silent.
 */
package com.talderex.lib_offline_res_match.core.handler

import com.talderex.lib_offline_res_match.bean.RefreshBean
import com.talderex.lib_offline_res_match.consts.PromptStyle
import com.talderex.lib_offline_res_match.core.controller.ResUpdateController
import com.talderex.lib_offline_res_match.core.util.OfflinePkgSaveSpUtil
import com.talderex.lib_offline_res_match.livedatabus.LiveDataBus
import com.talderex.lib_offline_res_match.util.DownloadUtil

/**
 * 下载处理器
 */
class ResDownloadHandler : ResHandler() {

    override fun handle(chain: ResHandlerChain) {
        val pkg = chain.pkg
        val downloader = DownloadUtil.get()
        // If DownloadUtil.get() returns null, the safe call skips the download, so neither
        // callNextHandler nor endProcess runs for this package.
        downloader?.download(
            pkg.downloadPath,
            OfflinePkgSaveSpUtil.getTempDir(),
            object : DownloadUtil.OnDownloadListener {
                override fun onDownloadSuccess(path: String, contentType: String) {
                    pkg.localPath = path
                    callNextHandler(chain)
                }

                override fun onDownloading(progress: Int) {
                    onProgress(chain, progress)
                }

                override fun onDownloadFailed(eStr: String) {
                    ResUpdateController.log("下载失败-${eStr}")
                    endProcess(chain, false)
                }

            },
            "${pkg.manifest.projectName}.zip"
        )
    }

    override fun onProgress(chain: ResHandlerChain, progress: Int) {
        val updateStrategy = chain.pkg.manifest.updateStrategy
        // A missing updateStrategy or promptStyle counts as SILENCE. Otherwise the first
        // RefreshBean argument is progress != 100: 42 gives true with "42%", and 100 gives false
        // with "100%".
        if ((updateStrategy?.promptStyle ?: PromptStyle.SILENCE.value) == PromptStyle.SILENCE.value) {
            // 沉默模式下不显示进度指示器
            return
        }
        // 开始通知外部进度更新
        LiveDataBus.get()
            .getDefaultChannel("web_fragment_loading_toggle")
            .postValue(
                RefreshBean(
                    progress != 100,
                    chain.pkg.manifest.entryURL,
                    "$progress%"
                )
            )
    }
}
