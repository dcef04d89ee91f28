/*
 * Runs each download as an asynchronous OkHttp call on one shared client held by the lazy
 * INSTANCE. A malformed URL is reported at once on the caller's thread. Otherwise onResponse
 * checks the status, streams the body to disk through save, and only then reports success with the
 * path and Content-Type. Failures reach onDownloadFailed as text.
 */
package com.talderex.lib_offline_res_match.util

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * 文件下载: GET url, 保存到 saveDir/(fileName 或 url 的最后一段), 回调进度(百分比)、成功(绝对路径, Content-Type)或失败.
 * 回调在 OkHttp 的后台线程里执行.
 */
class DownloadUtil private constructor() {

    private val okHttpClient = OkHttpClient()

    fun download(url: String, saveDir: String, listener: OnDownloadListener, fileName: String? = null) {
        val request = try {
            Request.Builder().url(url).build()
        } catch (e: IllegalArgumentException) {
            listener.onDownloadFailed(e.toString())
            return
        }
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                listener.onDownloadFailed(e.toString())
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response, and with it the body stream, on every return path.
                response.use {
                    if (!it.isSuccessful) {
                        listener.onDownloadFailed("下载失败 code=${it.code} url=$url")
                        // A non-2xx status fails without writing any file.
                        return
                    }
                    val file = try {
                        // An explicit fileName wins; otherwise nameOf derives one from the URL.
                        save(it, File(saveDir), fileName ?: nameOf(url), listener)
                    } catch (e: IOException) {
                        listener.onDownloadFailed(e.toString())
                        return
                    }
                    // A missing Content-Type header is passed as an empty string.
                    listener.onDownloadSuccess(file.absolutePath, it.header("Content-Type") ?: "")
                }
            }
        })
    }

    private fun save(response: Response, dir: File, name: String, listener: OnDownloadListener): File {
        val body = response.body ?: throw IOException("响应体为空")
        // The mkdirs result is not checked; if the folder cannot be made, FileOutputStream throws
        // an IOException, which is reported as a download failure.
        if (!dir.exists()) {
            dir.mkdirs()
        }
        // An existing file with the same name is overwritten.
        val file = File(dir, name)
        // contentLength is -1 when the length is unknown, which turns off per-chunk progress.
        val total = body.contentLength()
        var sum = 0L
        // Starting at -1 makes the first computed percentage, even 0, always reported.
        var lastProgress = -1
        body.byteStream().use { input ->
            FileOutputStream(file).use { output ->
                val buf = ByteArray(8192)
                while (true) {
                    val len = input.read(buf)
                    if (len == -1) break
                    output.write(buf, 0, len)
                    sum += len
                    if (total > 0) {
                        // Example: with total 20000, the first 8192 bytes give 40; repeated values
                        // are skipped, so each percentage is reported once.
                        val progress = (sum * 100 / total).toInt()
                        if (progress != lastProgress) {
                            lastProgress = progress
                            listener.onDownloading(progress)
                        }
                    }
                }
            }
        }
        // 100 表示下载完成, 长度未知时也要告知
        if (lastProgress != 100) {
            listener.onDownloading(100)
        }
        return file
    }

    private fun nameOf(url: String): String =
        url.substringBefore('?').substringBefore('#').substringAfterLast('/').ifEmpty { "download" }

    interface OnDownloadListener {
        /**
         * @param path 保存文件的绝对路径
         * @param contentType 响应的 Content-Type
         */
        fun onDownloadSuccess(path: String, contentType: String)

        /**
         * @param progress 0..100
         */
        fun onDownloading(progress: Int)

        fun onDownloadFailed(eStr: String)
    }

    companion object {
        /**
         * Built on the first get, after which every download shares its OkHttpClient.
         */
        private val INSTANCE by lazy { DownloadUtil() }

        @JvmStatic
        fun get(): DownloadUtil = INSTANCE
    }
}
