/*
 * Starts the push SDKs once per singleton. init checks that the app id and version are non-null
 * and stores them in Config.AppInfo. It then initializes the igexin PushManager with
 * XsIntentService as its intent service and sets up a vendor channel chosen by ROM type. The init
 * flag makes a repeat call log and return before touching any SDK.
 */
package com.ixmeto.xs_push_plugin

import android.app.ActivityManager
import android.content.Context
import android.os.Process
import android.util.Log
import com.igexin.sdk.PushManager
import com.vivo.push.PushClient
import com.xiaomi.channel.commonutils.logger.LoggerInterface
import com.xiaomi.mipush.sdk.Logger
import com.xiaomi.mipush.sdk.MiPushClient
import com.ixmeto.xs_push_plugin.util.LogUtil
import com.ixmeto.xs_push_plugin.util.RomUtil
import com.ixmeto.xs_push_plugin.vendor.XsIntentService

class XsPush {

    companion object {
        /**
         * The SYNCHRONIZED lazy makes concurrent first accesses share one instance.
         */
        @JvmStatic
        val instance: XsPush by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { XsPush() }
    }

    fun hasInit() = init

    /**
     * 是否初始化过
     */
    private var init = false


    fun init(
        context: Context,
        appId: String?,
        appVersion: String?,
        miPushAppId: String?,
        miPushAppKey: String?
    ) {
        // Both early returns leave init false, so a rejected call with null ids can be retried
        // later with valid values.
        if (hasInit()) {
            LogUtil.e("push sdk is already init")
            return
        } else if (appId == null || appVersion == null) {
            LogUtil.e("pushAppId and appVersion cannot be null!!!")
            return
        }
        Config.AppInfo.appId = appId
        Config.AppInfo.appVersion = appVersion

        PushManager.getInstance().initialize(context)
        PushManager.getInstance().registerPushIntentService(context, XsIntentService::class.java)
        PushManager.getInstance().checkManifest(context)
        // The ROM checks run in order: MIUI, then Oppo, then Vivo. At most one vendor channel is
        // configured, and other ROMs get only the base SDK.
        if (RomUtil.isMiui()) {
            configXiaoMiPush(context, miPushAppId, miPushAppKey)
        } else if (RomUtil.isOppo()) {
            configOppoPush(context)
        } else if (RomUtil.isVivo()) {
            configVivoPush(context)
        }
        // The flag is set only after every setup call returns; if one throws, init stays false.
        init = true
    }

    private fun configVivoPush(context: Context) {
        PushClient.getInstance(context).initialize()
        // The callback logs the returned state code together with the regId held at that moment.
        PushClient.getInstance(context).turnOnPush {
            LogUtil.e("vivo push init : $it; regId:${PushClient.getInstance(context).regId}")
        }
        PushClient.getInstance(context).checkManifest()
        LogUtil.e("PushClient.getInstance(context).isSupport : ${PushClient.getInstance(context).isSupport}")
    }

    private fun configOppoPush(context: Context) {
    }

    private fun configXiaoMiPush(context: Context, miAppId: String?, miAppKey: String?) {
        // Registration with MiPush happens only in the main process, while the logger below is
        // installed in every process that reaches this method.
        if (shouldInit(context)) {
            MiPushClient.registerPush(context, miAppId, miAppKey)
        }
        // Sends MiPush log output to Logcat at debug level under Config.TAG. The tag passed to
        // setTag is ignored.
        Logger.setLogger(context, object : LoggerInterface {

            override fun setTag(tag: String?) {}

            override fun log(content: String?, t: Throwable?) {
                Log.d(Config.TAG, content, t)
            }

            override fun log(content: String?) {
                Log.d(Config.TAG, content)
            }
        })
    }

    /**
     * Whether the current process is the app's main process.
     */
    private fun shouldInit(context: Context): Boolean {
        val am: ActivityManager =
            context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val processInfos = am.runningAppProcesses
        val mainProcessName: String = context.applicationInfo.processName
        val myPid: Int = Process.myPid()
        // Both the pid and the process name must match, since other processes of the same app
        // share the package but have their own pid and name.
        for (info in processInfos) {
            if (info.pid == myPid && mainProcessName == info.processName) {
                return true
            }
        }
        return false
    }
}

/** The call form XsPushPlugin uses: XsPush.getInstance(). */
fun XsPush.Companion.getInstance(): XsPush = instance
