/*
 * A service that downloads an update APK when started with the extras downloadUrl, versionName and
 * savePath, and shows progress in a notification. Each valid start recreates the channel and the
 * notification builder. The first such start promotes the service to the foreground. The
 * ifDownloading flag is shared between onStartCommand and the listener callbacks, and while it is
 * true no new download starts. On success the APK path is stored and then either installed at once
 * (app in the foreground) or offered through a tap-to-install notification. The service stops
 * itself after success or failure.
 */
package com.ixmeto.mixture.service

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.os.IBinder
import android.text.TextUtils
import android.util.Log
import androidx.core.app.NotificationCompat
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.SPUtils
import com.talderex.lib_offline_res_match.util.DownloadUtil
import com.ixmeto.container.R
import com.ixmeto.mixture.ui.activity.MainActivity
import java.io.File

/**
 * 应用升级服务
 */
class UpdateService : Service() {
    private lateinit var notificationManager: NotificationManager
    private lateinit var notificationBuilder: NotificationCompat.Builder
    private lateinit var notification: Notification
    /**
     * Set just before the download starts and cleared on success or failure; while it is true, new
     * start requests only show a toast.
     */
    private var ifDownloading = false
    /**
     * Makes sure startForeground is called only on the first start that carries extras.
     */
    private var started = false

    companion object {
        /**
         * The channel created below and every builder use this ID, so the two must stay in step.
         */
        var CHANNEL_ID = "channel_01"

        /**
         * ID of the ongoing progress notification; final results are posted under ID 0 after this
         * one is cancelled.
         */
        var NotificationID = 1

        /**
         * 创建通知
         */
        private fun createNotification(notificationManager: NotificationManager) {
            // Channels exist only from API 26; below that NotificationCompat ignores the channel
            // ID given to the builder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Minimum importance with sound, lights and vibration off keeps the frequent
                // progress updates quiet.
                val notificationChannel = NotificationChannel(
                    CHANNEL_ID,
                    "ander drowload apk default channel.",
                    NotificationManager.IMPORTANCE_MIN
                )
                notificationChannel.description = "通知更新"
                notificationChannel.canBypassDnd()
                notificationChannel.setBypassDnd(true)
                notificationChannel.canShowBadge()
                notificationChannel.setShowBadge(true)
                notificationChannel.setSound(null, null)
                notificationChannel.enableLights(false)
                notificationChannel.lightColor = Color.RED
                notificationChannel.enableVibration(false)
                notificationManager.createNotificationChannel(notificationChannel)
            }
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
    }

    /**
     * Builds a fresh builder on the shared channel; the download callbacks keep mutating this same
     * builder, so title and icons carry over to the progress and result notifications.
     */
    private fun getNotificationBuilder(
        title: String,
        process: String
    ): NotificationCompat.Builder {
        val builder = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setWhen(System.currentTimeMillis())
            .setContentTitle(title)
            .setContentText(process)
            .setSmallIcon(R.mipmap.launcher_icon)
            .setLargeIcon(
                BitmapFactory.decodeResource(
                    resources,
                    R.mipmap.launcher_icon
                )
            )
            .setAutoCancel(true)
        return builder
    }

    @SuppressLint("WrongConstant", "UnspecifiedImmutableFlag", "CheckResult")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // With a null intent or no extras, the service returns without posting any notification.
        if (intent == null) {
            return super.onStartCommand(intent, 0, 0)
        }
        if (intent.extras == null) {
            return super.onStartCommand(intent, 0, 0)
        }
        val downloadUrl = intent.getStringExtra("downloadUrl")
        val versionName = intent.getStringExtra("versionName")
        val downloadpath = intent.getStringExtra("savePath")
        notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        //创建消息通道
        createNotification(notificationManager)
        notificationBuilder = getNotificationBuilder("版本更新", "正在下载")
        notification = notificationBuilder.build()
        // Later starts skip startForeground and only re-post the notification under the same ID.
        if (!started) {
            startForeground(NotificationID, notification)
            started = true
        }
        notificationManager.notify(NotificationID, notification)
        // Without a URL or save path nothing is downloaded; the service stops only if no download
        // is running, so an active download keeps it alive.
        if (TextUtils.isEmpty(downloadUrl) || TextUtils.isEmpty(downloadpath)) {
            if (!ifDownloading) stopSelf()
            return super.onStartCommand(intent, 0, 0)
        }

        // A second valid request during a download is dropped with a toast rather than queued.
        if (ifDownloading) {
            ToastUtils.showLong("正在下载...")
            return super.onStartCommand(intent, 0, 0)
        }

        ToastUtils.showLong("发现新版本 v$versionName ，开始下载,你可在通知栏看到下载进度...")
        // 开始下载
        ifDownloading = true
        // The URL and path assertions hold because both were checked non-empty above.
        val downloadUtil = DownloadUtil.get()!!
        downloadUtil.download(
            downloadUrl!!,
            downloadpath!!,
            object : DownloadUtil.OnDownloadListener {
                override fun onDownloadSuccess(path: String, type: String) {
                    ifDownloading = false
                    Log.d("CHECK_NEW_VERSION", "下载成功 下载的文件保存在${path}")
                    notificationBuilder.setContentText("下载成功,点击安装应用")
                    // Stores the APK path in the newVersion preferences under the version name,
                    // e.g. key 1.2.0 mapped to the saved file path.
                    SPUtils.getInstance("newVersion").put(versionName!!, path)
                    // In the background, install is deferred: tapping the notification opens
                    // MainActivity with Installapk set to true and the saved path.
                    if (!AppUtils.isAppForeground()) {
                        ToastUtils.showLong("下载成功，点击通知栏即可安装...")
                        val intent = Intent(applicationContext, MainActivity::class.java)
                        intent.putExtra("Installapk", true)
                        intent.putExtra("savePath", path)
                        val pendingIntent = PendingIntent.getActivity(
                            applicationContext,
                            0,
                            intent,
                            PendingIntent.FLAG_UPDATE_CURRENT
                        )
                        notificationBuilder.setContentIntent(pendingIntent)
                        notificationBuilder.setAutoCancel(true)//设置点击后取消Notification
                        notification = notificationBuilder.build()
                        // The progress notification is removed, and the result appears as a
                        // separate notification under ID 0.
                        notificationManager.cancel(NotificationID)
                        notificationManager.notify(0, notification)
                    } else {
                        ToastUtils.showLong("下载成功，准备安装...")
                        // Installs only if a file exists at the reported path; otherwise the
                        // service just stops.
                        val destFile = File(path)
                        if (destFile.exists()) {
                            //启动安装
                            AppUtils.installApp(destFile)
                        }
                    }
                    stopSelf()
                }

                // progress is a percentage; setProgress(100, progress, false) draws a determinate
                // bar, e.g. 42 fills 42 of 100.
                override fun onDownloading(progress: Int) {
                    ifDownloading = true
                    // 下载进度监听
                    Log.d("CHECK_NEW_VERSION", "当前下载进度 ${progress}%")
                    notificationBuilder.setContentText("当前下载进度 ${progress}%")
                    //设置Notification的ProgressBar
                    notificationBuilder.setProgress(100, progress, false)
                    notification = notificationBuilder.build()
                    notificationManager.notify(NotificationID, notification)
                }

                // Clearing the flag lets a later start request retry; the error text e is not
                // shown.
                override fun onDownloadFailed(e: String) {
                    // 下载异常进度监听
                    ifDownloading = false
                    notificationBuilder.setContentText("下载失败")
                    notificationBuilder.setAutoCancel(true)//设置点击后取消Notification
                    notification = notificationBuilder.build()
                    notificationManager.cancel(NotificationID)
                    notificationManager.notify(0, notification)
                    stopSelf()
                }
            })
        return super.onStartCommand(intent, 0, 0)
    }
}
