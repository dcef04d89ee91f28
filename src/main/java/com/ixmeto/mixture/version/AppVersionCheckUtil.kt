/*
 * Checks a server for a newer app version and gets the new APK onto the device. Both entry points
 * query HttpRequestManager.checkNewVersionSupportGray and stop unless the remote version is
 * strictly newer than the installed one. checkNewVersion hands the download to UpdateService, or
 * installs an APK already recorded for that version. checkNewVersionOnAppStart downloads with
 * FileDownloader on Wi-Fi and shows the update dialog when the download ends; off Wi-Fi it shows
 * the dialog at once. newVersionData, savePath and downloadTaskId are shared between the start-up
 * path and queueTarget, so they are set before the task is enqueued.
 */
package com.ixmeto.mixture.version

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.SPUtils
import com.talderex.lib_offline_res_match.base.HttpCallback
import com.talderex.lib_offline_res_match.context.ContextDep
import com.talderex.lib_offline_res_match.service.FloatingLogService
import com.talderex.lib_offline_res_match.util.ThreadPool
import com.ixmeto.commlib.net.bean.verion_check.Data
import com.ixmeto.commlib.net.bean.verion_check.VersionCheckEntity
import com.ixmeto.container.R
import com.ixmeto.mixture.comm.AppApplication
import com.ixmeto.mixture.service.UpdateService
import com.ixmeto.mixture.ui.view.CustomMessageDialog
import com.liulishuo.filedownloader.BaseDownloadTask
import com.liulishuo.filedownloader.FileDownloadListener
import com.liulishuo.filedownloader.FileDownloader
import java.io.File
import kotlin.math.roundToInt

object AppVersionCheckUtil {

    /**
     * Set by checkNewVersionOnAppStart just before its download. queueTarget reads it to build the
     * dialog, so it stays null and no dialog appears if no Wi-Fi download has begun.
     */
    var newVersionData: Data? = null
    /**
     * Target file of the start-up download. The install button uses it only after a successful
     * download, and only when it is non-empty.
     */
    var savePath: String = ""

    /**
     * Id returned by enqueue. queueTarget uses it to pause the task when Wi-Fi is lost.
     */
    var downloadTaskId = 0

    /**
     * Posts to the main looper because it is called from HTTP and download callbacks. For a forced
     * update, the left button and divider are hidden, the dialog cannot be cancelled, and the
     * right button leaves it open, so the user cannot skip the update.
     */
    internal fun showDialog(data: Data, downloadStatusSuccess: Boolean) {
        Handler(Looper.getMainLooper()).post {
            val activity = com.blankj.utilcode.util.ActivityUtils.getTopActivity()
            // LayoutInflater.from throws if there is no top activity. The exception is caught, and
            // the post returns without showing anything.
            val inflate = try {
                LayoutInflater.from(activity)
            } catch (e: Exception) {
                null
            } ?: return@post
            val rootView = inflate.inflate(
                R.layout.dialog_app_update_on_start, null, false
            )
            val changeLog = data.changeLog.toString()
            rootView.findViewById<TextView>(R.id.tv_change_log).text = changeLog
            if (data.forceUpdate) {
                rootView.findViewById<View>(R.id.tv_left).visibility = View.GONE
                rootView.findViewById<View>(R.id.v_divider).visibility = View.GONE
            } else {
                rootView.findViewById<View>(R.id.tv_left).visibility = View.VISIBLE
                rootView.findViewById<View>(R.id.v_divider).visibility = View.VISIBLE
            }
            val dialog = CustomMessageDialog(activity, rootView, R.style.CommDialog)
            rootView.findViewById<TextView>(R.id.tv_left).setOnClickListener {
                stopServices(activity)
                dialog.dismiss()
            }
            rootView.findViewById<TextView>(R.id.tv_right).setOnClickListener {
                stopServices(activity)
                // After a finished download, the right button installs the saved APK. Otherwise it
                // opens downloadPath with ACTION_VIEW so the user can download it elsewhere.
                if (downloadStatusSuccess) {
                    if (!TextUtils.isEmpty(savePath)) AppUtils.installApp(savePath)
                } else {
                    val uri = Uri.parse("${data.downloadPath}")
                    activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
                }
                if (!data.forceUpdate) {
                    dialog.dismiss()
                }
            }
            dialog.setCancelable(!data.forceUpdate)
            dialog.show()
            Log.d("CHECK_NEW_VERSION", "窗口已弹出...")
        }
    }

    /**
     * Stops FloatingLogService only when its isStarted flag is set. Both dialog buttons call this
     * before doing anything else.
     */
    private fun stopServices(activity: Activity) {
        if (FloatingLogService.isStarted) {
            val intent = Intent(activity, FloatingLogService::class.java)
            activity.stopService(intent)
        }
    }

    /**
     * Needs exactly three dot-separated parts; otherwise it returns -1. Each part keeps its
     * leading digits, padded to three places, and the parts are joined. For example, "1.12.3"
     * becomes "001012003", which is 1012003. A part with no leading digit also gives -1. Ordering
     * holds only while each part has at most three digits.
     */
    @Suppress("SameParameterValue")
    private fun versionStringToNumber(version: String): Int {
        val split = version.split(".")
        if (split.size != 3) return -1
        val sb = StringBuilder()
        // 每段取开头的数字（如 "0-debug" 取 0）补足三位，保证各段按位比较
        split.forEach { sb.append((it.takeWhile(Char::isDigit).toIntOrNull() ?: return -1).toString().padStart(3, '0')) }
        return sb.toString().toInt()
    }

    /**
     * On a newer version, passes the server URL, AppApplication.savePath and the version to
     * startMyService. A null result or null data ends silently.
     */
    fun checkNewVersion(context: Context, url: String) {
        HttpRequestManager.checkNewVersionSupportGray(url, object : HttpCallback<VersionCheckEntity> {
            override fun onFailure(e: Exception?) {
                Log.d("CHECK_NEW_VERSION", "请求失败")
                ToastUtils.showLong("请求失败，请检查网络是否正常，是否开启了代理")
            }

            override fun onSuccess(result: VersionCheckEntity?) {
                val data = result?.data ?: return
                if (!compareVersionWithLocal(data.version ?: "0.0.0")) {
                    return
                }
                val downloadPath = data.downloadPath ?: ""
                Log.d("CHECK_NEW_VERSION", "下载地址是:$downloadPath")
                startMyService(
                    context,
                    downloadPath,
                    AppApplication.savePath,
                    data.version ?: "0.0.0"
                )
            }
        })
    }

    fun checkNewVersionOnAppStart(url: String) {
        HttpRequestManager.checkNewVersionSupportGray(url, object : HttpCallback<VersionCheckEntity> {
            override fun onFailure(e: Exception?) {
                Log.d("CHECK_NEW_VERSION", "请求失败")
                ToastUtils.showShort("请求失败，请检查网络是否正常，是否开启了代理")
            }

            override fun onSuccess(result: VersionCheckEntity?) {
                val data = result?.data ?: return
                if (!compareVersionWithLocal(data.version ?: "0.0.0")) {
                    return
                }
                if (NetworkUtils.isWifiConnected()) {
                    newVersionData = data
                    // wifi 网络
                    val downloadPath = data.downloadPath ?: ""
                    Log.d("CHECK_NEW_VERSION", "下载地址是:$downloadPath \n更新日志：${data.changeLog} \n是否强制:${data.forceUpdate}\n分发页面${data.appDistributionLink}")
                    // The file name is built from the version; for example, "1.2.3" gives
                    // filesDir/ume/app/app_1.2.3.apk.
                    val saveDir = "${ContextDep.context().filesDir.absolutePath}/ume/app"
                    val fileName = "app_${data.version}.apk"
                    savePath = "$saveDir/$fileName"
                    // setCallbackProgressTimes(20) caps the number of progress callbacks.
                    // asInQueueTask().enqueue() only queues the task. Nothing downloads until
                    // start(queueTarget, false) runs every task bound to that listener,
                    // non-serially.
                    downloadTaskId = FileDownloader.getImpl().create(downloadPath)
                        .apply {
                            setCallbackProgressTimes(20)
                            setPath(savePath)
                            setListener(queueTarget)
                        }
                        .asInQueueTask()
                        .enqueue()

                    FileDownloader.getImpl().start(queueTarget, false)
                } else {
                    // 非 wifi 网络
                    showDialog(data, downloadStatusSuccess = false)
                }
            }
        })
    }

    /**
     * Returns the difference of the encoded numbers, so a positive result means the first version
     * is newer. For example, "1.2.10" vs "1.2.9" gives 1002010 − 1002009 = 1.
     */
    fun compareVersion(version: String, version2: String): Int {
        val remote = versionStringToNumber(version)
        val local = versionStringToNumber(version2)
        return remote - local
    }

    /**
     * True only when the given version is strictly newer than the installed version name.
     */
    fun compareVersionWithLocal(version: String): Boolean {
        val download = compareVersion(version, AppUtils.getAppVersionName()) > 0
        Log.d("CHECK_NEW_VERSION", "参数版本号是 $version 当前版本号是${AppUtils.getAppVersionName()} ")
        Log.d("CHECK_NEW_VERSION", if (download) "需要更新" else "不需要更新")
        return download
    }

    /**
     * Listener for the start-up download. A finished download shows the install dialog. An error
     * shows the dialog with the browser option. Only progress acts on network state.
     */
    private val queueTarget = object : FileDownloadListener() {
        override fun pending(task: BaseDownloadTask, soFarBytes: Int, totalBytes: Int) {
            Log.d("FileDownloader", "pending")
        }

        override fun progress(task: BaseDownloadTask, soFarBytes: Int, totalBytes: Int) {
            // For example, 512 of 2048 bytes logs 25%.
            Log.d("FileDownloader", "progress ${(soFarBytes * 1.0f / totalBytes * 100).roundToInt()}%")
            // Pauses when Wi-Fi drops. paused only logs, so nothing here resumes the task.
            if (!NetworkUtils.isWifiConnected()) {
                // 非 wifi 时暂停下载任务
                FileDownloader.getImpl().pause(downloadTaskId)
            }
        }

        override fun started(task: BaseDownloadTask?) {
            Log.d("FileDownloader", "started")
        }

        override fun warn(task: BaseDownloadTask) {
            Log.d("FileDownloader", "warn")
        }

        override fun error(task: BaseDownloadTask, e: Throwable?) {
            Log.d("FileDownloader", "error $e")
            Log.d("FileDownloader", "下载出错，弹窗，你自己去浏览器下载吧")
            newVersionData?.let { showDialog(it, downloadStatusSuccess = false) }
        }

        override fun paused(task: BaseDownloadTask, soFarBytes: Int, totalBytes: Int) {
            Log.d("FileDownloader", "paused 任务暂停，wifi可能已经断开")
        }

        override fun completed(task: BaseDownloadTask) {
            Log.d("FileDownloader", "completed")
            newVersionData?.let { showDialog(it, downloadStatusSuccess = true) }
        }
    }

    /**
     * If the "newVersion" store holds a path under versionName and that file exists, the APK is
     * installed on ThreadPool and no service starts. Otherwise UpdateService gets the URL, version
     * and save path as extras. It is started as a foreground service from Android O onward.
     */
    fun startMyService(context: Context, downloadUrl: String, savePath: String, versionName: String) {
        val intent = Intent(context, UpdateService::class.java).apply {
            putExtra("downloadUrl", downloadUrl)
            putExtra("versionName", versionName)
            putExtra("savePath", savePath)
        }
        val newVersionpath = SPUtils.getInstance("newVersion").getString(versionName)
        if (!TextUtils.isEmpty(newVersionpath) && File(newVersionpath).exists()) {
            // 已经下载过这个新版本
            val file = File(newVersionpath)
            if (file.exists()) {
                ThreadPool.getInstance()?.execute {
                    AppUtils.installApp(file)
                }
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent) //开始前台服务
            } else {
                context.startService(intent) //开始服务
            }
        }
    }
}
