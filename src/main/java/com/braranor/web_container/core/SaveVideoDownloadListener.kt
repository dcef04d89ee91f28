/*
 * Receives the progress and outcome of a file download and reports the outcome back to the web
 * page. On success it shows the saved path in a toast and, for ".mp4" URLs, inserts the file into
 * the media store and scans it. It then calls the page's XSBridge.Core.callbackJs with the request
 * id, status true and the JSON-encoded path. On failure it sends the same call with status false
 * and an empty path, and progress is only logged.
 */
package com.braranor.web_container.core

import android.util.Log
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.GsonUtils
import com.talderex.lib_offline_res_match.context.ContextDep
import com.talderex.lib_offline_res_match.util.DownloadUtil
import com.braranor.web_container.bean.JsCallJavaDataFormat
import com.braranor.web_container.bean.SaveVideoSuccessResult
import java.io.File

class SaveVideoDownloadListener(
    private val url: String,
    private val data: JsCallJavaDataFormat,
    private val webPageFragment: WebPageFragment
) : DownloadUtil.OnDownloadListener {
    override fun onDownloadSuccess(absolutePath: String, fileType: String) {
        ToastUtils.showLong("下载成功，文件保存在 $absolutePath")
        // The test is on the requested URL, not on absolutePath or fileType, so any URL containing
        // ".mp4" anywhere qualifies, including one where it appears only in a query string.
        if (url.contains(".mp4")) {
            MediaSaveUtil.insertIntoMediaStore(
                ContextDep.context(),
                true,
                File(absolutePath),
                System.currentTimeMillis()
            )
            MediaSaveUtil.scanFile(ContextDep.context(), absolutePath)
        }
        // The JSON is spliced in unquoted as an object literal, so the script becomes
        // callbackJs({id:<id>, status:true, args:{...}}).
        val args = GsonUtils.toJson(SaveVideoSuccessResult(absolutePath))
        val jsCodes =
            "XSBridge.Core.callbackJs({id:${data.id}, status:true, args:${args}})"
        webPageFragment.mWebView.javaCallJs(jsCodes)
    }

    override fun onDownloading(progress: Int) {
        Log.d("saveVideoTag", "progress:$progress%")
    }

    override fun onDownloadFailed(eStr: String) {
        ToastUtils.showLong("下载失败:${eStr}")
        // Failure reuses the success result type with an empty path, so the page gets an args
        // object of the same shape either way.
        val args = GsonUtils.toJson(SaveVideoSuccessResult(""))
        val jsCodes =
            "XSBridge.Core.callbackJs({id:${data.id}, status:false, args:${args}})"
        webPageFragment.mWebView.javaCallJs(jsCodes)
    }
}
