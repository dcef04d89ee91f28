/*
 * Application class that sets up the app at startup. Hot-patch support is installed in
 * attachBaseContext, and onCreate runs a few steps in every process. The web container, the
 * Flutter engine through FlutterBoost, the downloader, push config, web view cache, crash
 * reporting and the GartaRel plugin are set up only when the process name equals the package name.
 * Flutter method-channel actions are registered from onEngineCreated, and the JS-to-native actions
 * parse JSON strings and pass the values on to the share, pay, record, call and update helpers.
 * State shared through the companion object: channel (null until the engine exists),
 * activityRecorder (kept by the lifecycle callbacks) and the lazy savePath, which needs
 * ContextDep.init to have run first.
 */
package com.ixmeto.mixture.comm

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.widget.TextView

import androidx.multidex.MultiDex

import com.liulishuo.filedownloader.FileDownloader
import gartarel.plugin.GartaRelPlugin
import wechat.share.WechatSender

import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.JsonUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import com.talderex.lib_offline_res_match.consts.CommConst
import com.talderex.lib_offline_res_match.context.ContextDep
import com.talderex.lib_offline_res_match.core.controller.ResUpdateController
import com.talderex.lib_offline_res_match.core.util.HtmlFileRebuildUtil
import com.talderex.lib_offline_res_match.core.util.OfflinePkgSaveSpUtil
import com.talderex.lib_offline_res_match.core.util.OfflineUpdateHttpUtil
import com.talderex.lib_offline_res_match.core.util.ResUpdatePromptPopUtil
import com.talderex.lib_offline_res_match.util.ThreadPool
import com.tencent.bugly.Bugly
import com.tencent.bugly.beta.Beta
import com.tencent.smtt.sdk.QbSdk
import com.braranor.web_container.bean.NativeWebViewBean
import com.braranor.web_container.commu.FlutterMethodHandler
import com.braranor.web_container.commu.JumpLinkHelper
import com.braranor.web_container.core.PermissionUtil
import com.braranor.web_container.core.WebPageFragment
import com.braranor.web_container.core.WebPageStyle
import com.braranor.web_container.delegate.JavaCallFlutterDelegate
import com.braranor.web_container.delegate.JsCallJavaDelegate
import com.braranor.web_container.page.NativeWebViewActivity
import com.braranor.web_container.page.PageConfig
import com.braranor.web_container.router.FlutterPageRegister
import com.braranor.web_container.router.NativePageRegister
import com.braranor.web_container.router.PageRouter
import com.braranor.web_container.router.TextPlatformViewFactory
import com.braranor.web_container.util.ActivityStackUtil
import com.braranor.wxpay.WxPlugin
import com.ixmeto.container.R
import com.ixmeto.mixture.crash.CrashCollectHandler
import com.ixmeto.mixture.service.UpdateService
import com.ixmeto.mixture.ui.activity.MainActivity
import com.ixmeto.mixture.ui.activity.SplashActivity
import com.ixmeto.mixture.ui.view.CustomMessageDialog
import com.ixmeto.mixture.util.JumpType
import com.ixmeto.mixture.util.ProcessUtil
import com.ixmeto.mixture.util.UserInfoHandler
import com.ixmeto.mixture.version.AppVersionCheckUtil
import com.ixmeto.xs_push_plugin.Config

import io.flutter.app.FlutterApplication
import io.flutter.plugin.common.MethodChannel
import io.flutter.embedding.android.FlutterView

import java.io.File

import ren.yale.android.cachewebviewlib.WebViewCacheInterceptorInst
import ren.yale.android.cachewebviewlib.config.CacheExtensionConfig
import com.idlefish.flutterboost.FlutterBoost
import com.idlefish.flutterboost.Utils
import com.idlefish.flutterboost.interfaces.INativeRouter

/**
 * Extends FlutterApplication so the Flutter runtime starts with the process; every setup step is
 * reached from attachBaseContext and onCreate below.
 */
class AppApplication : FlutterApplication() {

    /**
     * Log tag shared by the lifecycle callbacks and the JS-triggered audio and record actions.
     */
    internal val tag = "ActivityLifecycle"

    companion object {
        /**
         * PageDispatch below matches this with contains, not equality, so any URL with this text
         * relaunches MainActivity and finishes every other activity.
         */
        const val NATIVE_FLUTTER_FRAGMENT_PAGE_URL = "sample://flutterFragmentPage"
        /**
         * Matched by contains in the same way; a URL with this text restarts at SplashActivity
         * with no transition animation.
         */
        const val NATIVE_SPLASH = "ume://nativeSplash"

        /**
         * Assigned only in onEngineCreated; callers use ?. on it, so any invoke made before the
         * first engine exists is silently dropped.
         */
        var channel: MethodChannel? = null
        /**
         * Method names received over the duplex channel; each one is bound to its action in
         * initFlutterHandler, so renaming one here changes what the Dart side has to send.
         */
        private const val FETCH_LOGIN_INFO = "fetchLoginInfo"
        private const val GET_HOST_WHITE_LIST = "getHostWhiteList"
        private const val ADD_HOST_WHITE = "addHostWhite"
        private const val REMOVE_HOST_WHITE = "removeHostWhite"
        private const val LOGIN_NOTIFY = "loginNotify"
        private const val SIGN_OUT_NOTIFY = "signOutNotify"
        /**
         * Not private, unlike its neighbours, so code outside this class can refer to this method
         * name.
         */
        const val REFRESH_USER_INFO = "refreshUserInfo"
        private const val FETCH_GLOBAL_ENVIRONMENT = "fetchGlobalEnvironment"
        private const val SAVE_GLOBAL_ENVIRONMENT = "saveGlobalEnvironment"
        private const val SET_VALUE = "setValue"
        private const val CHECK_NEW_VERSION = "checkNewVersion"
        private const val FETCH_GRAY_PARAM = "fetchGrayParam"
        private const val CHECK_NEW_VERSION_FROM_LOCAL = "checkNewVersionFromLocal"
        private const val START_DOWNLOAD_LATEST_APP = "startDownloadLatestApp"
        
        /**
         * Holds every activity from onActivityCreated until onActivityDestroyed; the list keeps
         * strong references, so a destroyed activity stays reachable only if its destroy callback
         * never fires.
         */
        val activityRecorder = mutableListOf<Activity>()

        /**
         * Computed once, on first read, from ContextDep.context(). The first read must come after
         * ContextDep.init, which runs only in the main process, and a later change in storage
         * state is not seen.
         */
        val savePath: String by lazy {
            // With external storage mounted, the root is the app-specific external files dir;
            // otherwise it is the internal cache dir.
            val rootPath = if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
                val file = ContextDep.context().getExternalFilesDir(null)
                file?.canonicalPath ?: file?.absolutePath
            } else {
                ContextDep.context().cacheDir.canonicalPath
            }
            // Example: root /data/x/files gives /data/x/files/download/, with a trailing
            // separator, so callers can append a file name directly.
            rootPath + File.separator + "download" + File.separator
        }
        private const val SYNC_BASE_URL = "syncBaseURL"
        private const val FETCH_BASE_URL = "fetchBaseURL"
        private const val SYNC_UNREAD_MESSAGE_COUNT = "syncUnreadMessageCount"

        // 切换日志开关
        private const val SWITCH_SHOW_LOG_FLOAT = "switch_show_log_float"
        /**
         * Log-related method names, bound to their action objects in initFlutterHandler.
         */
        private const val UPLOAD_LOG = "uploadLog"
        private const val GET_IF_SHOW_LOG_FLOAT = "get_if_show_log_float"

        // 获取/保存请求得key
        private const val SAVE_REQUEST_KEY = "saveRequestKey"
        /**
         * Method names for saving and reading the request key, bound in initFlutterHandler.
         */
        private const val GET_REQUEST_KEY = "getRequestKey"

        /**
         * Public constant that other code can use as a storage key name.
         */
        const val KEY_REQUEST_KEY = "KEY_REQUEST_KEY"

        // 强制登出
        private const val SHOW_RESIGNER_WARN = "showResignWarn"

        /**
         * Method name bound to GetChannelAction in initFlutterHandler.
         */
        private const val GET_CHANNEL = "getChannel"

        // 日志开关常量
        const val KEY_SHOW_LOG_FLOAT = "show_log_float"

        // 环境是否参数同步完成
        var ifFlutterEnvParamSynced: Boolean = false
    }

    /**
     * installTinker runs here, before onCreate, so patch loading comes ahead of every other init;
     * catching Throwable keeps a patch failure from stopping startup.
     */
    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        try {
            Beta.installTinker()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Runs in every process the app spawns. The user-info load and CommConst.IS_DEBUG = false
     * happen everywhere, and the rest only in the main process.
     */
    override fun onCreate() {
        super.onCreate()

        // 获取当前进行的进程名称
        val curProcessName = ProcessUtil.getCurrentProcessName(this)

        // 获取用户信息
        UserInfoHandler.set()

        // 关闭调试模式
        CommConst.IS_DEBUG = false

        // Other processes share this Application class; comparing the process name with the
        // package name keeps the heavy web, Flutter and SDK setup out of them.
        if (curProcessName == AppUtils.getAppPackageName()) {

            ///////////////////////////////////////////////////////////////////////////
            // 获取全局context
            ///////////////////////////////////////////////////////////////////////////
            ContextDep.init(applicationContext)

            ///////////////////////////////////////////////////////////////////////////
            // 预先拷贝加载X5内核
            // 预加载x5内核
            ///////////////////////////////////////////////////////////////////////////
            initQbSdk()

            ///////////////////////////////////////////////////////////////////////////
            // xui 框架的初始化
            ///////////////////////////////////////////////////////////////////////////
            initXUi()

            ///////////////////////////////////////////////////////////////////////////
            // 注册页面的生命周期监听
            ///////////////////////////////////////////////////////////////////////////
            initLifeCycleCallbacks()

            ///////////////////////////////////////////////////////////////////////////
            // Activity 堆栈管理
            ///////////////////////////////////////////////////////////////////////////
            ActivityStackUtil.initLifeCycleCallbacks(this)

            ///////////////////////////////////////////////////////////////////////////
            // 预处理数据
            ///////////////////////////////////////////////////////////////////////////
            initPreData()

            ///////////////////////////////////////////////////////////////////////////
            // 初始化 flutter 配置
            ///////////////////////////////////////////////////////////////////////////
            initFlutterBoost()

            ///////////////////////////////////////////////////////////////////////////
            // 注册崩溃捕捉
            ///////////////////////////////////////////////////////////////////////////
            CrashCollectHandler.instance.init(this)

            ///////////////////////////////////////////////////////////////////////////
            // 启用multiDex分包
            ///////////////////////////////////////////////////////////////////////////
            MultiDex.install(this)

            ///////////////////////////////////////////////////////////////////////////
            // 下载管理器
            ///////////////////////////////////////////////////////////////////////////
            initDownloader()

            // 推送框架配置
            Config.initDeviceId(this)
            // Push base URL comes from the "BaseUrl" preference file under key "push"; it is "" if
            // never stored, and it is assigned before Config.reset() runs.
            Config.BASE_URL = SPUtils.getInstance("BaseUrl").getString("push", "")
            Config.reset()

            // Hands the web container the concrete main and splash activity classes, since it has
            // no compile-time reference to them.
            PageConfig.setMainActivityClz(MainActivity::class.java)
            PageConfig.setSplashActivity(SplashActivity::class.java)

            // 注册APP状态
            initAppStatusListener()

            // Runs after ContextDep.init and the downloader setup, inside the main-process branch
            // only.
            initCacheWebView()

            // Crash reporting init is wrapped so an exception there does not abort the rest of
            // onCreate.
            try {
                Bugly.init(this, "YOUR_BUGLY_APP_ID", true)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Initialised here, in the main process only; the login, call and hangup JS actions in
            // initPreData call into this plugin later.
            GartaRelPlugin.init(this)
        }

        // 启动时清除资源更新提示记录
        ResUpdatePromptPopUtil.clearPromptRecordOnStartup()
    }

    /**
     * ForegroundCallbacks.init may return null, in which case no AppStatusListener is attached.
     */
    private fun initAppStatusListener() {
        val callbacks = ForegroundCallbacks.init(this)
        callbacks?.addListener(AppStatusListener())
    }

    /**
     * Sets up the web-view resource cache interceptor under the app cache dir: 100L*1024*1024 =
     * 104,857,600 bytes of cache, with 20-second connect and read timeouts.
     */
    private fun initCacheWebView() {
        // 是否启用缓存总开关
        WebPageFragment.enableCacheDynamicRes = "online".contains("online")
        // Adds one host string to WebPageFragment's static blackList; the list is global, so it
        // applies to every WebPageFragment.
        WebPageFragment.blackList.add("blocked-host.example")
        ren.yale.android.cachewebviewlib.WebViewCacheInterceptor.Builder(this).let { builder ->
            builder.setCachePath(File(cacheDir, "cache_path_name"))
            // 缓存大小100M
            builder.setCacheSize(100L * 1024 * 1024)
            builder.setConnectTimeoutSecond(20)
            builder.setReadTimeoutSecond(20)
            // 资源后缀配置：加入json，移除swf
            builder.setCacheExtensionConfig(CacheExtensionConfig().apply {
                addExtension("json")
                removeExtension("swf")
            })
            builder.setDebug(false)
            builder.setResourceInterceptor(CacheWebViewListener())
            // The builder only takes effect through init; if getInstance returns null, the
            // interceptor stays unconfigured.
            WebViewCacheInterceptorInst.getInstance()?.init(builder)
        }

    }

    /**
     * setupOnApplicationOnCreate returns a builder; the 15000 ms connect and read timeouts take
     * effect only once commit() is called at the end.
     */
    private fun initDownloader() {
        val builder = FileDownloader.setupOnApplicationOnCreate(this)
        // 连接与读取超时均为15秒
        val connectionConfig = com.liulishuo.filedownloader.connection.FileDownloadUrlConnection.Configuration()
        connectionConfig.connectTimeout(15000)
        connectionConfig.readTimeout(15000)
        val factory = com.liulishuo.filedownloader.connection.FileDownloadUrlConnection.Creator(connectionConfig)
        builder.connectionCreator(factory)
        builder.commit()
    }

    /**
     * Configures FlutterBoost. urlHandler is called when Flutter asks to open a page, and
     * eventListener wires channels once the engine exists.
     */
    private fun initFlutterBoost() {
        // 初始化FlutterBoost
        val urlHandler = INativeRouter { context, url, urlParams, requestCode, exts ->
            //这里分为2中情况 1中是原生界面 2种是Flutter界面
            val newUrl = Utils.assembleUrl(url, urlParams)
            // openPageByUrl returns true when a registered native or Flutter route handled the
            // URL; the lambda then returns with nothing more to do.
            val isPopPage = PageRouter.openPageByUrl(newUrl, urlParams)
            if (isPopPage) {
                return@INativeRouter
            } else {
                // Fallback: any URL no route handled is wrapped as a NATIVE_WEB_VIEW page in
                // navigation style and opened through the native page entry, so unknown routes
                // load as web pages.
                val map = PageRouter.generateParamMap(NativePageRegister.PrePageName.NATIVE_WEB_VIEW.name,
                    NativeWebViewBean("来自Flutter的独立页面跳转", newUrl, WebPageStyle.NAVIGATION.value)
                )
                PageRouter.openPageByUrl("sample://nativePage", map)
            }
        }

        // Only onEngineCreated does work; the other lifecycle hooks are empty.
        val eventListener = object : FlutterBoost.BoostLifecycleListener {
            override fun beforeCreateEngine() {}

            // With ANY_ACTIVITY_CREATED the engine starts when the first activity is created, so
            // handlers, the view factory and channel do not exist before then.
            override fun onEngineCreated() {
                initFlutterHandler()
                // Registers the text platform view under the view type "plugins.test/view"; Dart
                // code must use this exact string to embed it.
                FlutterBoost.instance().engineProvider().platformViewsController.registry.registerViewFactory("plugins.test/view", TextPlatformViewFactory(io.flutter.plugin.common.StandardMessageCodec.INSTANCE))
                // Uses the same channel name passed to FlutterMethodHandler.initHandler, and is
                // assigned after the handlers are registered.
                channel = MethodChannel(FlutterBoost.instance().engineProvider().dartExecutor, "xs.flutter.io/duplex_communication")

            }

            override fun onPluginsRegistered() {}

            override fun onEngineDestroy() {}
        }
        val builder = FlutterBoost.ConfigBuilder(this, urlHandler)
        builder.isDebug(false)
        // Defers engine creation until the first activity is created rather than starting it in
        // onCreate.
        builder.whenEngineStart(FlutterBoost.ConfigBuilder.ANY_ACTIVITY_CREATED)
        // Texture render mode is chosen for the FlutterView instead of surface mode.
        builder.renderMode(FlutterView.RenderMode.texture)
        builder.lifecycleListener(eventListener)
        val platform = builder.build()

        // Hands the built config to the FlutterBoost singleton.
        FlutterBoost.instance().init(platform)
    }

    /**
     * Runs from onEngineCreated and maps each channel method name to an action; a name with no
     * registration here gets no native handler.
     */
    private fun initFlutterHandler() {
        // 初始化回调
        FlutterMethodHandler.initHandler(this, "xs.flutter.io/duplex_communication")

        // 注册所有的回调
        FlutterMethodHandler.registerAction(FETCH_LOGIN_INFO, FetchLoginInfoAction)
        FlutterMethodHandler.registerAction(GET_HOST_WHITE_LIST, GetHostWhiteListAction)
        FlutterMethodHandler.registerAction(ADD_HOST_WHITE, AddHostWhiteAction)
        FlutterMethodHandler.registerAction(REMOVE_HOST_WHITE, RemoveHostWhiteAction)
        FlutterMethodHandler.registerAction(LOGIN_NOTIFY, LoginNotifyAction)
        FlutterMethodHandler.registerAction(SIGN_OUT_NOTIFY, SignOutNotifyAction)
        FlutterMethodHandler.registerAction(REFRESH_USER_INFO, RefreshUserInfoAction)
        FlutterMethodHandler.registerAction(FETCH_GLOBAL_ENVIRONMENT, FetchGlobalEnvironmentAction)
        FlutterMethodHandler.registerAction(SAVE_GLOBAL_ENVIRONMENT, SaveGlobalEnvironmentAction)
        FlutterMethodHandler.registerAction(SET_VALUE, SetValueAction)
        // checkLogin returns true when the token is empty. It opens the login page in that case,
        // and the version check is skipped; with a token present, the version check runs against
        // the "url" argument, or "" if it is absent or null.
        FlutterMethodHandler.registerAction(CHECK_NEW_VERSION) { map, result ->
            if (checkLogin()) {
                return@registerAction
            }
            // 检查最新版本
            AppVersionCheckUtil.checkNewVersion(this, map["url"] as String? ?: "")
        }
        // 获取灰度参数
        FlutterMethodHandler.registerAction(FETCH_GRAY_PARAM, FetchGrayParamAction)

        // 从本地检查最新版本
        FlutterMethodHandler.registerAction(CHECK_NEW_VERSION_FROM_LOCAL, CheckNewVersionFromLocalAction)

        // 开始进行服务下载
        FlutterMethodHandler.registerAction(START_DOWNLOAD_LATEST_APP) { map, _ ->
            val downloadUrl = (map["downloadUrl"] as String?) ?: ""
            val version = (map["version"] as String?) ?: ""
            this.startMyService(this, downloadUrl, savePath, version)
        }

        // 同步URL
        FlutterMethodHandler.registerAction(SYNC_BASE_URL, SyncBaseUrlAction)
        // 获取App当前URL地址
        FlutterMethodHandler.registerAction(FETCH_BASE_URL, FetchBaseUrlAction)
        // 同步未读消息数量
        FlutterMethodHandler.registerAction(SYNC_UNREAD_MESSAGE_COUNT, SyncUnreadMessageCountAction)

        // 切换日志开关
        FlutterMethodHandler.registerAction(SWITCH_SHOW_LOG_FLOAT, SwitchShowLogFloatAction)

        // 日志上传统一封装
        FlutterMethodHandler.registerAction(UPLOAD_LOG, UploadLogAction)

        // 获取跟App端当前日志开关一致
        FlutterMethodHandler.registerAction(GET_IF_SHOW_LOG_FLOAT, GetIfShowLogFloatAction)

        // 获取/保存请求key
        FlutterMethodHandler.registerAction(SAVE_REQUEST_KEY, SaveRequestKeyAction)
        FlutterMethodHandler.registerAction(GET_REQUEST_KEY, GetRequestKeyAction)

        // 获取channel
        FlutterMethodHandler.registerAction(GET_CHANNEL, GetChannelAction)

        // An empty token only shows a toast. Otherwise a blocking warning dialog is shown over the
        // top activity, and its button clears user data and then calls checkLogin, which opens the
        // login page if the token is now empty.
        FlutterMethodHandler.registerAction(SHOW_RESIGNER_WARN) { map, _ ->
            // 判断当前token是否为空,如果为空，则不执行
            if (TextUtils.isEmpty(UserInfoHandler.get().token)) {
                ToastUtils.showLong("token已经为空，无需执行强退流程...")
            } else {
                // 解析字段，弹出警示框
                val toastMsg = map["toastMsg"] as String?

                val inflate =
                    LayoutInflater.from(ActivityUtils.getTopActivity()).inflate(R.layout.dialog_resigner_wran, null, false)
                val dialog = CustomMessageDialog(ActivityUtils.getTopActivity(), inflate, R.style.CommDialog)
                val mBtnSure = inflate.findViewById<TextView>(R.id.tv_right)
                val mTvMsg = inflate.findViewById<TextView>(R.id.tv_tip)
                // A null or absent toastMsg falls back to the built-in message text.
                mTvMsg.text = toastMsg ?: "检测到该账户员工已离职，无法继续访问示例应用，欢迎您继续关注并支持示例公司，谢谢！"
                mBtnSure.text = "确定"

                mBtnSure.setOnClickListener {
                    dialog.dismiss()
                    // 清除所有的数据，然后跳转登录页面
                    UserInfoHandler.clear()
                    checkLogin()
                }
                // Not cancelable, so back and outside taps cannot dismiss it; only the confirm
                // button closes it.
                dialog.setCancelable(false)
                dialog.show()
            }
        }
    }


    /**
     * 预处理数据
     */
    private fun initPreData() {
        // Launch counter: the stored value (0 on first launch) is exposed to
        // NativeWebViewActivity, then value+1 is saved. First launch sees 0 and stores 1; the
        // second sees 1 and stores 2.
        val startupRecord = SPUtils.getInstance().getInt("appStartupRecord", 0)
        NativeWebViewActivity.appStartupRecord = startupRecord
        SPUtils.getInstance().put("appStartupRecord", startupRecord + 1)

        // 初始化灰度发布的AppPackageName的提供者
        ResUpdateController.initAppPackageNameFunc(AppPackageNameProvider)

        // 初始化HttpUtil
        OfflineUpdateHttpUtil.init(OfflineUpdateInit)
        // 初始化获取灰度参数相关项
        OfflineUpdateHttpUtil.initGrayParamFunc(GrayParamProvider)

        // 获取资源保存的util
        OfflinePkgSaveSpUtil.init(OfflinePkgSaveInit)

        // 初始化资源下载相关的其他副作用
        HtmlFileRebuildUtil.init(HtmlRebuildInit, HtmlRebuildFailHandler)

        // 加载监听
        JumpLinkHelper.getInstance()?.addJumpType(JumpType.JUMP_TEL)
        // getInstance may return null, in which case the jump types are not added.
        JumpLinkHelper.getInstance()?.addJumpType(JumpType.JUMP_FLUTTER)
        JumpLinkHelper.getInstance()?.addJumpType(JumpType.OPEN_NEW_WEB_PAGE)

        // 注册 跳转的 Flutter 页面
        // 1.登录
        FlutterPageRegister.reg("author/login")
        // 2.个人中心
        FlutterPageRegister.reg("tab/my")
        // 3.消息首页
        FlutterPageRegister.reg("tab/message")
        // 3.1 消息详情
        FlutterPageRegister.reg("tab/messageDetail")
        // 4.设置页面
        FlutterPageRegister.reg("childPage/setting")
        // 5.薪资页面
        FlutterPageRegister.reg("author/salary")
        // 6.调试页面
        FlutterPageRegister.reg("debug")

        // 7.环境切换设置
        FlutterPageRegister.reg("debug/env_switch")

        // 处理页面跳转路由
        PageRouter.initFlutterFunc(FlutterInitFunc)
        // Native dispatcher for the two special URLs. dispatch returns true when it handled the
        // URL, and contains tells the router in advance which URLs it claims.
        PageRouter.init(object : PageRouter.PageDispatch {
            override fun dispatch(url: String): Boolean {
                // The contains match means query strings or prefixes around the constant still
                // match.
                if (url.contains(NATIVE_FLUTTER_FRAGMENT_PAGE_URL)) {
                    val intent = Intent(this@AppApplication, MainActivity::class.java)
                    // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the
                    // application context, not an activity.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                    // startActivity is asynchronous, so finishing all current activities right
                    // after it clears the old stack while MainActivity is still being launched.
                    ActivityUtils.finishAllActivities()
                    return true
                }
                if (url.contains(NATIVE_SPLASH)) {
                    val intent = Intent(this@AppApplication, SplashActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                    // The (0, 0) overload finishes the activities with no enter or exit animation.
                    ActivityUtils.finishAllActivities(0, 0)
                    return true
                }
                return false
            }

            // Must stay in step with the two checks in dispatch, or the router would route URLs
            // this dispatcher then refuses.
            override fun contains(key: String): Boolean {
                return key.contains(NATIVE_FLUTTER_FRAGMENT_PAGE_URL)
                        || key.contains(NATIVE_SPLASH)
            }

        })
        // 初始化点击效果的监听
        JsCallJavaDelegate.initSpecialActions(object : JsCallJavaDelegate.NativeSpecialAction {
            override fun getUserInfo(): Any? {
                return UserInfoHandler.getCompleteData()
            }

            // Reads "url" ("" if absent) and invokes playAudio on the Flutter channel on the main
            // thread; it returns null at once, and the outcome goes to PlayAudioResultHandler.
            override fun playAudio(mapString: String): Any? {
                Log.d(tag, "播放即将开始")

                val url = JsonUtils.getString(mapString, "url") ?: ""
                postResult {
                    channel?.invokeMethod("playAudio", url, PlayAudioResultHandler(this@AppApplication))
                }
                return null
            }

            override fun startRecord(mapString: String): Any? {
                Log.d(tag, "录音即将开始")
                try {
                    Log.d(tag, "权限检测中")
                    // The recording start is left to StartRecordPermissionHandler once
                    // RECORD_AUDIO is granted; a denial goes to StartRecordDeniedHandler.
                    PermissionUtil.callPermissionApply(listOf(Manifest.permission.RECORD_AUDIO),
                        StartRecordPermissionHandler(this@AppApplication),
                        StartRecordDeniedHandler
                    )
                } catch (e: Exception) {

                }
                return null
            }

            override fun stopRecord(mapString: String): Any? {
                Log.d(tag, "录音即将结束")


                // Always asks the Flutter side for an mp3 result; like playAudio, it is posted to
                // the main thread and dropped if channel is still null.
                val map = mapOf<String, Any>("type" to "mp3")

                postResult {
                    channel?.invokeMethod("stopRecord", map, StopRecordResultHandler(this@AppApplication))
                }

                return null
            }

            // Reads userName, path and type from the JSON string and opens the mini program;
            // string fields default to "".
            override fun openWxMiniProgram(mapString: String): Any? {
                val userName = JsonUtils.getString(mapString, "userName") ?: ""
                val path = JsonUtils.getString(mapString, "path") ?: ""
                val type = JsonUtils.getInt(mapString, "type")

                WechatSender().launchMiniProgram(ContextDep.context(), userName, path, type)
                return null
            }

            // Shares an image by URL to the given scene; imageUrl defaults to "".
            override fun imageShareToWx(mapString: String): Any? {
                val imageUrl = JsonUtils.getString(mapString, "imageUrl") ?: ""
                val scene = JsonUtils.getInt(mapString, "scene")

                WxPlugin().sendShareRequestImage(ContextDep.context(), imageUrl, scene)
                return null
            }

            // Shares plain text to the given scene; text defaults to "".
            override fun textShareToWx(mapString: String): Any? {
                val text = JsonUtils.getString(mapString, "text") ?: ""
                val scene = JsonUtils.getInt(mapString, "scene")
                WechatSender().shareText(ContextDep.context(), text, scene)
                return null
            }

            // A base64 thumbnail wins over thumbImgUrl. Either way Glide's submit().get() blocks
            // the calling thread, and any exception, including Glide rejecting a main-thread get,
            // leaves bitmap null, so the share still goes out without a thumbnail.
            override fun webpageShareToWx(mapString: String): Any? {
                val title = JsonUtils.getString(mapString, "title") ?: ""
                val description = JsonUtils.getString(mapString, "description") ?: ""
                val webpageUrl = JsonUtils.getString(mapString, "webpageUrl") ?: ""
                val thumbImgUrl = JsonUtils.getString(mapString, "thumbImgUrl") ?: ""
                val thumbImgBase64 = JsonUtils.getString(mapString, "thumbImgBase64") ?: ""
                val scene = JsonUtils.getInt(mapString, "scene")

                // 解析图标数据
                val bitmap: Bitmap?
                if (thumbImgBase64.isNotBlank()) {
                    bitmap = try {
                        // substringAfter(",") strips a data-URI prefix such as
                        // "data:image/png;base64,"; with no comma the whole string is decoded.
                        val thumbImgData = Base64.decode(thumbImgBase64.substringAfter(","), Base64.DEFAULT)
                        Glide.with(ContextDep.context()).asBitmap().load(thumbImgData).submit().get()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        null
                    }
                } else if (thumbImgUrl.isNotBlank()) {
                    bitmap = try {
                        Glide.with(ContextDep.context()).asBitmap().load(thumbImgUrl).submit().get()
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                        null
                    }
                } else {
                    bitmap = null
                }

                WechatSender().shareWebpage(ContextDep.context(), title, description, webpageUrl, scene, bitmap)
                return null
            }

            // Branches on payChannel: "CHINA_UMS" launches a payment mini program, "WXPAY" sends a
            // direct pay request, and any other value is only logged.
            override fun requestWxPay(mapString: String): Any? {
                // 发起微信小程序支付
                // 首先拿出PayChannel，判断支付类型，进行支付
                val payChannel = JsonUtils.getString(mapString, "payChannel") ?: ""
                if (payChannel == "CHINA_UMS") {
                    val orderId = JsonUtils.getString(mapString, "orderId") ?: ""
                    val userId = JsonUtils.getString(mapString, "userId") ?: ""
                    val ticketExp = JsonUtils.getString(mapString, "ticketExp") ?: ""
                    val payParamsMap = mapOf("orderId" to orderId, "userId" to userId, "ticketExp" to ticketExp)
                    // 根据不同的环境，使用不同的小程序进行支付
                    val launchWidthUserName = if (SPUtils.getInstance("BaseUrl").getInt("env", 2) == 2) {
                        "YOUR_PAY_MINI_PROGRAM_ID_A"
                    } else {
                        "YOUR_PAY_MINI_PROGRAM_ID_B"

                    }
                    WechatSender().launchPayMiniProgram(ContextDep.context(), payParamsMap, launchWidthUserName)
                } else if (payChannel == "WXPAY") {
                    // 微信支付
                    val nonceStr = JsonUtils.getString(mapString, "nonceStr") ?: ""
                    val partnerId = JsonUtils.getString(mapString, "partnerId") ?: ""
                    val prepayId = JsonUtils.getString(mapString, "prepayId") ?: ""
                    val sign = JsonUtils.getString(mapString, "sign") ?: ""
                    val timeStamp = JsonUtils.getString(mapString, "timeStamp") ?: ""
                    val payParamsMap = mapOf(
                        "nonceStr" to nonceStr,
                        "partnerId" to partnerId,
                        "prepayId" to prepayId,
                        "sign" to sign,
                        "timeStamp" to timeStamp
                    )

                    WechatSender().sendPayRequest(ContextDep.context(), payParamsMap)
                } else {
                    Log.d("WxPayPluginTag", " 出现异常参数$payChannel ")
                }

                return null
            }

            // Iterates over a clone of the stack so that finish() calls cannot change the
            // collection mid-loop; every activity except instances of MainActivity is finished.
            override fun popRoot() {
                Log.d("popRootTag", "开始 ")

                for (activity in ActivityStackUtil.currentStackClone) {
                    if (activity is MainActivity) {
                        Log.d("popRootTag", "不杀$activity ")
                        continue
                    }
                    Log.d("popRootTag", "杀->$activity ")
                    activity.finish()

                }
            }

            override fun loginOutGartaRel(mapString: String): Any? {
                GartaRelPlugin.logout()
                return null
            }

            // crmId and showName keep null when absent, while the other string fields default to
            // "". The success and failed lambdas are passed to LoginGartaRelCallback, so the
            // result arrives through them after this method has returned null.
            override fun loginGartaRel(mapString: String, success: (response: String) -> Unit, failed: (error: String) -> Unit): Any? {

                val platform = JsonUtils.getString(mapString, "platform") ?: ""
                val enterpriseId = JsonUtils.getString(mapString, "enterpriseId") ?: ""
                val crmId = JsonUtils.getString(mapString, "crmId")
                val crmPassword = JsonUtils.getString(mapString, "crmPassword") ?: ""
                val bindTel = JsonUtils.getString(mapString, "bindTel") ?: ""
                val extenNumber = JsonUtils.getString(mapString, "extenNumber") ?: ""
                val showName = JsonUtils.getString(mapString, "showName")
                val isTelObClid = JsonUtils.getBoolean(mapString, "isTelObClid")
                GartaRelPlugin.loginGartaRel(
                    platform,
                    enterpriseId,
                    crmId,
                    crmPassword,
                    bindTel,
                    showName,
                    isTelObClid,
                    extenNumber,
                    LogGartaRelMessage,
                    LoginGartaRelCallback(this@AppApplication, success, failed)
                )
                return null
            }

            // Same field parsing as loginGartaRel, but calls the MD5 login variant with its own
            // logger and callback.
            override fun loginGartaRelMD5(mapString: String, success: (response: String) -> Unit, failed: (error: String) -> Unit): Any? {
                val platform = JsonUtils.getString(mapString, "platform") ?: ""
                val enterpriseId = JsonUtils.getString(mapString, "enterpriseId") ?: ""
                val crmId = JsonUtils.getString(mapString, "crmId")
                val crmPassword = JsonUtils.getString(mapString, "crmPassword") ?: ""
                val bindTel = JsonUtils.getString(mapString, "bindTel") ?: ""
                val extenNumber = JsonUtils.getString(mapString, "extenNumber") ?: ""
                val showName = JsonUtils.getString(mapString, "showName")
                val isTelObClid = JsonUtils.getBoolean(mapString, "isTelObClid")
                GartaRelPlugin.loginGartaRelMD5(
                    platform,
                    enterpriseId,
                    crmId,
                    crmPassword,
                    bindTel,
                    showName,
                    isTelObClid,
                    extenNumber,
                    LoginGartaRelMd5Logger,
                    LoginGartaRelMd5Callback(this@AppApplication, success, failed)
                )
                return null
            }

            override fun hangupGartaRel(mapParams: String): Any? {
                GartaRelPlugin.hangup()
                return null
            }


            // The call is placed by CallGartaRelPermissionHandler only after RECORD_AUDIO is
            // granted; obClid, number and requestUniqueId default to "".
            override fun callGartaRel(mapString: String): Any? {
                try {
                    val obClid = JsonUtils.getString(mapString, "obClid") ?: ""
                    val requestUniqueId = JsonUtils.getString(mapString, "requestUniqueId") ?: ""
                    val number = JsonUtils.getString(mapString, "number") ?: ""
                    PermissionUtil.callPermissionApply(
                        listOf(Manifest.permission.RECORD_AUDIO),
                        CallGartaRelPermissionHandler(obClid, number, requestUniqueId),
                        CallGartaRelDeniedHandler
                    )
                } catch (e: Exception) {

                }
                return null
            }

            // Ignores mapString and checks for an update against the "updateUrl" stored in the
            // "BaseUrl" preferences, or "" if none is stored.
            override fun callAppUpdate(mapString: String): Any? {
                val url = SPUtils.getInstance("BaseUrl").getString("updateUrl", "")
                AppVersionCheckUtil.checkNewVersion(
                    this@AppApplication,
                    url
                )
                return null
            }

        })

        // 初始化远端调用功能
        JavaCallFlutterDelegate.initSpecialActions(FlutterSpecialActions())

        // One listener object receives GartaRel plugin events for the app's lifetime.
        GartaRelPlugin.setEventListener(GartaRelEventListener)
    }

    /**
     * If a file for this version was already downloaded, it is installed directly on the thread
     * pool; otherwise UpdateService is started with the URL, version and save path.
     */
    private fun startMyService(context: Context, downloadUrl: String, savePath: String, versionName: String) {
        val startIntent = Intent(context, UpdateService::class.java)
        //传参到服务中
        startIntent.putExtra("downloadUrl", downloadUrl)
        startIntent.putExtra("versionName", versionName)
        startIntent.putExtra("savePath", savePath)

        // 判断是否有最新版本的文件
        val filePath = SPUtils.getInstance("newVersion").getString(versionName)
        if (!TextUtils.isEmpty(filePath) && File(filePath).exists()) {
            // 安装文件
            val file = File(filePath)
            if (file.exists()) {
                // 更新
                val threadPool = ThreadPool.getInstance()
                // ThreadPool.getInstance may return null, in which case the install is not
                // started.
                threadPool?.execute { AppUtils.installApp(file) }
            }
        } else {
            // 开启服务
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 26 on, a service started this way must call startForeground shortly
                // after starting, or the system stops it.
                context.startForegroundService(startIntent)
            } else {
                context.startService(startIntent)
            }
        }
    }

    /**
     * 获取主线程的Handler
     */
    private fun getMainHandler(): Handler{
        // Builds a new Handler on the main looper each call; posts from several calls still run in
        // order on the main thread.
        return Handler(Looper.getMainLooper());
    }

    /**
     * 在主线程执行Runnable
     */
    internal fun postResult(runnable: Runnable?) {
        if (runnable == null) {
            return;
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            getMainHandler().post(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * 登录判断
     */
    private fun checkLogin(): Boolean {
        val token = UserInfoHandler.get().token
        if (TextUtils.isEmpty(token)) {
            // 未登录时跳转登录页
            PageRouter.openPageByUrl("author/login", mapOf())
            return true
        }
        return false
    }

    /**
     * Only onActivityCreated and onActivityDestroyed change activityRecorder; the other callbacks
     * just log.
     */
    private fun initLifeCycleCallbacks() {
        registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                activityRecorder.add(activity)
                Log.d(tag, "$activity-> Created: || 一共有： ${activityRecorder.size}")
            }

            override fun onActivityStarted(activity: Activity) {
                Log.d(tag, "$activity-> Started:")
            }

            override fun onActivityResumed(activity: Activity) {
                Log.d(tag, "$activity-> Resumed:")
            }

            override fun onActivityPaused(activity: Activity) {
                Log.d(tag, "$activity-> Paused")
            }

            override fun onActivityStopped(activity: Activity) {
                Log.d(tag, "$activity-> Stopped")
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
                Log.d(tag, "$activity-> SaveInstanceState")
            }

            override fun onActivityDestroyed(activity: Activity) {
                activityRecorder.remove(activity)
                Log.d(tag, "$activity-> Destroyed || 一共有： ${activityRecorder.size}")
            }

        })
    }

    /**
     * 初始化xUI框架
     */
    private fun initXUi() {
        com.xuexiang.xui.XUI.init(this)
        com.xuexiang.xui.XUI.debug(false)
    }


    /**
     * 初始化qb_sdk
     */
    private fun initQbSdk() {
        //非wifi情况下，主动下载x5内核
        QbSdk.setDownloadWithoutWifi(true)
        QbSdk.initX5Environment(applicationContext, QbSdkCallback())

        Log.d("initQbSdk", "已经开始初始化X5")
    }


}
