/*
 * Reports the outcome of an Excel download twice: as a long toast for the user and as an XSBridge
 * callback to the page, keyed by the request id. Success sends the saved path with status:true.
 * Failure sends the same result type with an empty path and status:false, so the page sees one
 * args shape in both cases.
 */
package com.braranor.web_container.core

import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.GsonUtils
import com.talderex.lib_offline_res_match.util.DownloadUtil
import com.braranor.web_container.bean.JsCallJavaDataFormat
import com.braranor.web_container.bean.SaveVideoSuccessResult

/**
 * Download listener for saving an Excel file; reports the result to JS.
 */
class SaveExcelDownloadListener(
    private val data: JsCallJavaDataFormat,
    private val fragment: WebPageFragment,
) : DownloadUtil.OnDownloadListener {
    override fun onDownloadSuccess(path: String, contentType: String) {
        ToastUtils.showLong("下载成功，文件保存在 $path")
        // The path is wrapped in SaveVideoSuccessResult and serialised with Gson, so the page gets
        // a JSON object rather than a bare string.
        val result = SaveVideoSuccessResult(path)
        val resultStrDefault = GsonUtils.toJson(result)
        val finalRes = "XSBridge.Core.callbackJs({" +
                "id:${data.id}, " +
                "status:true, " +
                "args:${resultStrDefault}})"
        fragment.mWebView.javaCallJs(finalRes)
    }

    override fun onDownloading(progress: Int) {

    }

    override fun onDownloadFailed(eStr: String) {
        ToastUtils.showLong("下载失败:$eStr")
        val result = SaveVideoSuccessResult("")
        val resultStrDefault = GsonUtils.toJson(result)
        val finalRes = "XSBridge.Core.callbackJs({" +
                "id:${data.id}, " +
                "status:false, " +
                "args:${resultStrDefault}})"
        fragment.mWebView.javaCallJs(finalRes)
    }

}
