/*
 * Downloads an image URL into the app's pictures directory, then registers the file with the media
 * store and the media scanner. The result arrives through DownloadUtil's listener. Toasts and the
 * caller's onSaved callback are posted to the main thread.
 */
package com.braranor.web_container.util

import android.os.Environment
import android.os.Handler
import android.os.Looper
import com.blankj.utilcode.util.ToastUtils
import com.braranor.web_container.core.MediaSaveUtil
import com.talderex.lib_offline_res_match.context.ContextDep
import com.talderex.lib_offline_res_match.util.DownloadUtil
import java.io.File

/**
 * 下载网络图片并保存到相册
 */
object ImageSaveUtil {

    /**
     * onSaved 在主线程收到本地路径
     */
    fun download(url: String, onSaved: ((String) -> Unit)? = null) {
        val context = ContextDep.context()
        // getExternalFilesDir returns null when external storage is unavailable, so the internal
        // files directory is used instead.
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: context.filesDir
        // Takes the extension from the last path segment with the query dropped, so
        // "a/pic.png?x=1" gives ".png". A missing extension, or one longer than four characters,
        // becomes ".jpg".
        val name = "img_" + System.currentTimeMillis() + (url.substringBefore("?").substringAfterLast("/")
            .substringAfterLast(".", "").let { if (it.isEmpty() || it.length > 4) ".jpg" else ".$it" })
        DownloadUtil.get().download(url, dir.absolutePath, object : DownloadUtil.OnDownloadListener {
            override fun onDownloadSuccess(path: String, contentType: String) {
                MediaSaveUtil.insertIntoMediaStore(context, false, File(path), System.currentTimeMillis())
                MediaSaveUtil.scanFile(context, path)
                Handler(Looper.getMainLooper()).post {
                    ToastUtils.showShort("图片已保存到相册")
                    onSaved?.invoke(path)
                }
            }

            override fun onDownloading(progress: Int) {}

            override fun onDownloadFailed(eStr: String) {
                Handler(Looper.getMainLooper()).post { ToastUtils.showShort("图片保存失败") }
            }
        }, name)
    }
}
