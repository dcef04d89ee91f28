/*
 * Hosts an X5WebView inside a fragment and carries the two-way bridge between the page and native
 * code. Page messages arrive on the JS thread through postMessage and are posted to the main
 * thread. jsCallJava parses them and lets MethodInterceptor filters take them first; dispatch
 * routes the rest by name to the delegates. Replies go back through JsCallJavaResultCallback or
 * javaCallJs, and callData holds the call being dispatched so delegates can answer later by its
 * id. LiveDataBus channels feed login state, GartaRel events and offline package progress into the
 * page, and PageClient can serve requests from offline resources. The views are lateinit and only
 * exist from onCreateView on.
 */
package com.braranor.web_container.core

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.GsonUtils
import com.braranor.web_container.R
import com.braranor.web_container.base.BaseActivity
import com.braranor.web_container.bean.BiologicalAuthenticationResult
import com.braranor.web_container.bean.JavaCallJsDataFormat
import com.braranor.web_container.bean.JsCallJavaDataFormat
import com.braranor.web_container.commu.JumpLinkHelper
import com.braranor.web_container.delegate.JsCallJavaDelegate
import com.braranor.web_container.inters.BridgeAction
import com.braranor.web_container.util.BlankCheckUtil
import com.braranor.web_container.util.PopUtil
import com.braranor.web_container.view.LoadingProgress
import com.talderex.lib_offline_res_match.bean.RefreshBean
import com.talderex.lib_offline_res_match.consts.CommConst
import com.talderex.lib_offline_res_match.core.controller.ResMatchController
import com.talderex.lib_offline_res_match.livedatabus.LiveDataBus
import com.talderex.lib_offline_res_match.livedatabus.LiveDataConst
import com.talderex.lib_offline_res_match.util.LogOutputUtil
import com.talderex.lib_offline_res_match.util.ThreadPool
import com.tencent.smtt.export.external.interfaces.JsPromptResult
import com.tencent.smtt.export.external.interfaces.JsResult
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.export.external.interfaces.WebResourceResponse
import com.tencent.smtt.sdk.ValueCallback
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient
import org.json.JSONObject
import java.io.FileInputStream

/**
 * 网页容器: 承载 X5WebView, 页面经 XSBridge.postMessage({id,name,args}) 调用原生,
 * 原生经 XSBridge.Core.callbackJs / window.XSBridge.Core.callJsHandler 回到页面
 */
class WebPageFragment(
    private val url: String = "",
    private var style: Int = WebPageStyle.NAVIGATION.value,
    private val htmlContent: String? = ""
) : Fragment(), BridgeAction {

    companion object {
        private const val TAG = "webPageFragmentTag"

        /**
         * 打开后网页资源先在离线包/动态缓存中查找
         */
        var enableCacheDynamicRes = false

        /**
         * 不走动态缓存的 host
         */
        val blackList: MutableCollection<String> = mutableSetOf()

        /**
         * Lives in the companion, so one provider is shared by every fragment. upload uses it to
         * fill Authorization when the page sent none, and it stays EmptyTokenProvider until
         * setTokenAction replaces it.
         */
        private var tokenAction: () -> String = EmptyTokenProvider

        fun setTokenAction(action: () -> String) {
            tokenAction = action
        }

        /**
         * The provider is called on each use, so a replaced action takes effect for later uploads.
         */
        internal fun token(): String = tokenAction()
    }

    /**
     * 由页面侧的自定义 bridge 名称转发到 Flutter
     */
    class FlutterChannelHandler(val bridgeName: String, val callback: (HashMap<String, String>) -> Unit)

    /**
     * Created in onCreateView and destroyed in onDestroyView; webView below is only a read alias
     * for it.
     */
    lateinit var mWebView: X5WebView

    val webView: X5WebView
        get() = mWebView

    /**
     * 正在分发的 JS 调用, 动作由此取得回调 id
     */
    internal lateinit var callData: JsCallJavaDataFormat

    /**
     * Each delegate is built on first access by its provider, which is given this fragment.
     */
    private val jsCallJavaDelegate by lazy(JsCallJavaDelegateProvider(this))
    private val javaCallJsDelegate by lazy(JavaCallJsDelegateProvider(this))
    private val javaCallFlutterDelegate by lazy(JavaCallFlutterDelegateProvider(this))
    private val flutterCallJavaDelegate by lazy(FlutterCallJavaDelegateProvider(this))

    private lateinit var tvTitle: TextView
    private lateinit var loading: LoadingProgress
    /**
     * At most one error overlay is shown at a time; the field is null when none is shown.
     */
    private var errorView: View? = null
    /**
     * Once the page has set a title, titles reported by onReceivedTitle no longer overwrite it.
     */
    private var titleFixed = false
    /**
     * Stays false until the first visible onResume, so webViewWillAppear gets 0 once and 1 after
     * that.
     */
    private var appeared = false
    /**
     * Pending handler for the system file chooser. It is set when the chooser is launched and
     * cleared once onActivityResult has delivered to it.
     */
    private var fileChooserResult: ((Array<Uri>?) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Login channel value 1 means logged in; any other value is passed on as a sign-out.
        LiveDataBus.get().getAliveOwnerChannel(LiveDataConst.LOGIN_STATE).observe(this) {
            if (it == 1) flutterCallJavaDelegate.loginNotify() else flutterCallJavaDelegate.signOutNotify()
        }
        // VoIP 的事件与坐席消息交给发起通话的页面
        LiveDataBus.get().getAliveOwnerChannel<Map<String, Any?>?>("eventListenerFromGartaRel").observe(this) {
            javaCallJs("eventListenerFromGartaRel", it)
        }
        // Unlike the GartaRel event channel above, incoming messages go through observeNew, so a
        // value left on the shared default channel before this page opened is not replayed.
        observeNew(LiveDataBus.get().getDefaultChannel<Map<String, Any?>?>("incomingMessageFromGartaRel")) {
            javaCallJs("incomingMessageFromGartaRel", it)
        }
        // 离线包下载进度; 结束时若是本页的入口地址则刷新
        observeNew(LiveDataBus.get().getDefaultChannel<RefreshBean>(LiveDataConst.WEB_FRAGMENT_LOADING_TOGGLE)) {
            // statue true shows the loading overlay with its progress text, and false hides it.
            loading.setLoadingMessage(it.progress)
            loading.setViewVisibility(if (it.statue) View.VISIBLE else View.GONE)
            // Only a finished download whose url equals this page's entry url triggers a reload,
            // so other pages' packages do not reload this one.
            if (!it.statue && it.url == url) ReloadWebViewAction(this)()
        }
    }

    /**
     * 只处理此后发出的值: 频道里打开页面之前留下的旧值不算
     */
    private fun <T> observeNew(channel: LiveData<T>, onValue: (T) -> Unit) {
        // This snapshot is taken at registration. LiveData hands its current value to a new
        // observer, and only that first delivery is compared against the snapshot.
        val old = channel.value
        var first = true
        channel.observe(this) {
            // The check is by identity. The first delivery is skipped only if it is the very same
            // object as the snapshot, so a new value that merely equals it still passes; when the
            // channel held null, nothing is skipped.
            val stale = first && old != null && it === old
            first = false
            if (!stale) onValue(it)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.web_page_fragment, container, false)
        tvTitle = root.findViewById(R.id.tv_title)
        root.findViewById<View>(R.id.tv_leading).setOnClickListener { pageBack() }
        mWebView = X5WebView(this)
        loading = LoadingProgress(requireContext())
        loading.setViewVisibility(View.GONE)
        val content = root.findViewById<FrameLayout>(R.id.fl_web_content)
        // The loading overlay is added after the web view so it draws on top; both fill the
        // content frame.
        content.addView(mWebView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        content.addView(loading, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        mWebView.addJavascriptInterface(object : WebViewJavaScriptFunctionOfficial {
            @JavascriptInterface
            override fun postMessage(msg: String?) {
                // JS 线程进来, 切回主线程分发
                mWebView.post { jsCallJava(msg) }
            }
        }, CommConst.JS_CALL_JAVA_BRIDGE_NAME)
        mWebView.webViewClient = PageClient()
        mWebView.webChromeClient = ChromeClient()
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The style is applied here because applyStyle returns early while view is null.
        applyStyle(style)
        // Inline HTML wins over url, and url then only serves as the base for relative links. With
        // neither set, nothing is loaded.
        if (!htmlContent.isNullOrEmpty()) {
            mWebView.loadDataWithBaseURL(url, htmlContent, "text/html", "utf-8", null)
        } else if (url.isNotEmpty()) {
            mWebView.loadUrl(url)
        }
    }

    override fun onResume() {
        super.onResume()
        // A hidden fragment does not report appearing. The first visible resume sends 0 and later
        // ones send 1.
        if (!isHidden) {
            javaCallJsDelegate.webViewWillAppear(if (appeared) 1 else 0)
            appeared = true
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Being shown again after hiding always counts as a repeat appearance (1).
        if (!hidden) javaCallJsDelegate.webViewWillAppear(1)
    }

    override fun onDestroyView() {
        // The web view is destroyed together with the view, but mWebView stays assigned, so
        // nothing may call into it after this.
        mWebView.destroy()
        super.onDestroyView()
    }

    override fun javaCallJs(methodName: String, params: Map<String, Any?>?) {
        @Suppress("UNCHECKED_CAST")
        val data = JavaCallJsDataFormat(methodName, params as Map<String, Any>?)
        // The page function named by JAVA_JS_HEADER receives the serialized name and params, for
        // example HEADER({"...":...}) with the Gson output inside the parentheses.
        val js = CommConst.JAVA_JS_HEADER + "(" + GsonUtils.toJson(data) + ")"
        mWebView.javaCallJs(js)
        log("javaCallJs---> $js")
    }

    /**
     * 解析 {id,name,args}: 先走 MethodInterceptor 的过滤链, 再交给各 delegate
     */
    override fun jsCallJava(requestParams: String?) {
        log("jsCallJava---> $requestParams")
        // Malformed JSON yields null instead of throwing. Such a call is dropped without any
        // reply, because without parsed data there is no id to answer.
        val data = try {
            GsonUtils.fromJson(requestParams, JsCallJavaDataFormat::class.java)
        } catch (e: Exception) {
            null
        }
        val name: String? = data?.name
        if (data == null || name.isNullOrEmpty()) {
            log("无法解析的调用: $requestParams")
            return
        }
        // This reply answers the page's callback using data.id.
        val reply = JsCallJavaResultCallback(data, this)
        val args: Map<String, Any> = data.args ?: emptyMap()
        // Interceptors take precedence. A name found in filterActionMap never reaches dispatch,
        // and callData is not updated for it.
        val interceptor = MethodInterceptor.filterActionMap[name]
        if (interceptor != null) {
            interceptor(args, reply)
            return
        }
        // callData is set before dispatch so delegate methods that read it see this call. The next
        // call overwrites it, which is why delegate methods that answer later copy it into a local
        // first.
        callData = data
        try {
            // args 原样转成 JSON 文本交给动作 (数字不经 Gson 变成小数)
            val argsJson = JSONObject(requestParams!!).optJSONObject("args")?.toString() ?: "{}"
            dispatch(name, argsJson, data, reply)
        } catch (e: Exception) {
            log("$name 执行失败: $e")
            reply("")
        }
    }

    /**
     * Maps each bridge name to a delegate method, with p as the raw args JSON. Names wrapped in
     * reply answer at once. The others give no direct reply, or they answer later through their
     * own callbacks or the captured callData.
     */
    private fun dispatch(name: String, p: String, data: JsCallJavaDataFormat, reply: (String) -> Unit) {
        val d = jsCallJavaDelegate
        when (name) {
            "needLogin" -> javaCallFlutterDelegate.needLogin()
            "getUserInfo" -> reply(d.getUserInfo(p))
            "getValue" -> reply(d.getValue(p))
            "removeValueFor" -> reply(d.removeValueFor(p))
            "saveValue" -> d.saveValue(p)
            "getValueSupportObject" -> reply(d.getValueSupportObject(p))
            "getAppInfo" -> reply(d.getAppInfo(p))
            "getAppVersion" -> reply(d.getAppVersion(p))
            "getDeviceInfo" -> reply(d.getDeviceInfo(p))
            "getStatusBarHeight" -> reply(d.getStatusBarHeight(p))
            "getNavigationBarHeight" -> reply(d.getNavigationBarHeight(p))
            "judgeHasPermission" -> reply(d.judgeHasPermission(p))
            "exitApp" -> d.exitApp(p)
            "setTailingAction" -> d.setTailingAction(p)
            "setLeadingAction" -> d.setLeadingAction(p)
            "setPageTitle" -> d.setPageTitle(p)
            "setPageStyle" -> d.setPageStyle(p)
            "setStatusBarStyle" -> d.setStatusBarStyle(p)
            "pushPage" -> d.pushPage(p)
            "replaceCurrent" -> d.replaceCurrent(p)
            "reloadPage" -> d.reloadPage(p)
            "popBack" -> d.popBack(p)
            "popBackTo" -> d.popBackTo(p)
            "popRoot" -> d.popRoot(p)
            "triggerBackPressed" -> d.triggerBackPressed(p)
            "shouldBlockPopGesture" -> d.shouldBlockPopGesture(p)
            "previewFile" -> d.previewFile(p)
            "selectLocalFile" -> d.selectLocalFile(p)
            "openCamera" -> d.openCamera(p)
            "openPhoto" -> d.openPhoto(p)
            "savePhoto" -> reply(d.savePhoto(p))
            "imageBrowser" -> d.imageBrowser(p)
            "sendRequest" -> d.sendRequest(p)
            "upload" -> d.upload(p, UploadSuccessCallback(data, this), UploadFailureCallback(data, this))
            "download" -> d.download(p)
            "saveData" -> reply(d.saveData(p))
            "getClipboardContent" -> reply(d.getClipboardContent(p))
            "saveClipboardContent" -> reply(d.saveClipboardContent(p))
            "updateKeyboardAutoAdaption" -> reply(d.updateKeyboardAutoAdaption(p))
            "showKeyboard" -> d.showKeyboard(p)
            "hideKeyboard" -> d.hideKeyboard(p)
            "makePhoneCall" -> d.makePhoneCall(p)
            "openSysSetting" -> d.openSysSetting(p)
            "openBrowser" -> reply(d.openBrowser(p))
            "openApp" -> d.openApp(p)
            "clearDomain" -> d.clearDomain(p)
            "scanCode" -> d.scanCode(p)
            "locationMapSelect" -> d.locationMapSelect(p)
            "openMapApp" -> reply(d.openMapApp(p))
            "playVideo" -> d.playVideo(p)
            "playAudio" -> d.playAudio(p)
            "startRecord" -> d.startRecord(p)
            "stopRecord" -> d.stopRecord(p)
            "initMessagePush" -> d.initMessagePush(p)
            "bindMessageUser" -> d.bindMessageUser(p)
            "unBindMessageUser" -> d.unBindMessageUser(p)
            "callAppUpdate" -> reply(res(d.callAppUpdate(p)))
            "callGartaRel" -> reply(res(d.callGartaRel(p)))
            "hangupGartaRel" -> reply(res(d.hangupGartaRel(p)))
            "logoutGartaRel" -> reply(res(d.logoutGartaRel(p)))
            "loginGartaRel" -> d.loginGartaRel(p, LoginGartaRelSuccessCallback(data, this), LoginGartaRelFailureCallback(data, this))
            "loginGartaRelMD5" -> d.loginGartaRelMD5(p, LoginGartaRelMd5SuccessCallback(data, this), LoginGartaRelMd5FailureCallback(data, this))
            "getLocation" -> d.getLocation(p)
            "biologicalAuthentication" -> d.biologicalAuthentication(p)
            "openWxMiniProgram" -> reply(res(JsCallJavaDelegate.nativeSpecialActions.openWxMiniProgram(p)))
            "imageShareToWx" -> reply(res(JsCallJavaDelegate.nativeSpecialActions.imageShareToWx(p)))
            "textShareToWx" -> reply(res(JsCallJavaDelegate.nativeSpecialActions.textShareToWx(p)))
            // 缩略图经 Glide 同步加载, 不能在主线程
            "webpageShareToWx" -> ThreadPool.getInstance().execute {
                // The result is computed on the pool thread and then posted back, so the reply
                // reaches the web view on the main thread.
                val result = res(JsCallJavaDelegate.nativeSpecialActions.webpageShareToWx(p))
                mWebView.post { reply(result) }
            }
            "requestWxPay" -> reply(res(JsCallJavaDelegate.nativeSpecialActions.requestWxPay(p)))
            else -> {
                // Unknown names are answered with an empty result rather than left waiting.
                log("未知的调用: $name")
                reply("")
            }
        }
    }

    /**
     * 同步结果: 没有返回值的动作回 {}
     */
    private fun res(result: Any?): String = when (result) {
        // Null becomes "{}", strings pass through as given, and other objects are serialized; for
        // example a map with ok=true becomes {"ok":true}.
        null -> "{}"
        is String -> result
        else -> GsonUtils.toJson(result)
    }

    /**
     * 等待原生页面经 LiveDataBus 送回的结果, 收到后回调这次调用
     */
    internal fun waitResult(channel: String, data: JsCallJavaDataFormat) {
        // Observers this fragment already had on the channel are removed first, so only the newest
        // pending call receives the next result.
        val liveData = LiveDataBus.get().getAliveOwnerChannel(channel)
        liveData.removeObservers(this)
        // registering is true only while observe() runs. LiveData delivers a held value inside
        // observe() when the fragment is already started, and only that delivery is ignored.
        var registering = true
        liveData.observe(this) { result ->
            // 注册时立即送来的是之前没人取走的旧结果, 丢弃
            if (registering) return@observe
            // The observer is one-shot: it removes itself before replying, so later values on the
            // channel are not sent to this call.
            liveData.removeObservers(this)
            // A null result is answered with an empty string; any other result is serialized with
            // Gson.
            JsCallJavaResultCallback(data, this)(if (result == null) "" else GsonUtils.toJson(result))
        }
        registering = false
    }

    fun javaCallJsCallback(id: Int) {
        // Used for title bar button taps. It reports status true with empty args for the given id;
        // for example id 7 gives HEADER_CALLBACK({id:7, status:true, args:{}}).
        mWebView.javaCallJs("${CommConst.JAVA_JS_HEADER_CALLBACK}({id:$id, status:true, args:{}})")
    }

    fun onBack(): Boolean {
        // Returns true when the web history handled back, and false so the caller can close the
        // page.
        if (mWebView.canGoBack()) {
            mWebView.goBack()
            return true
        }
        return false
    }

    fun triggerReloadDelay(delay: Long) {
        // Posted through the web view, so the reload runs on the main thread after delay
        // milliseconds.
        mWebView.postDelayed({ ReloadWebViewAction(this)() }, delay)
    }

    fun log(msg: String) {
        // Each message goes both to the debug log helper and to LogOutputUtil.
        ContainerLogPrintHelper.d(TAG, msg)
        LogOutputUtil.writeExactLogByLine(TAG, msg)
    }

    fun postBiologicalAuthenticationResult(data: JsCallJavaDataFormat, result: String) {
        val args = GsonUtils.toJson(BiologicalAuthenticationResult(result))
        // status is true only for the exact string "onSucceeded"; any other result string is sent
        // with status false. Either way the string is wrapped as BiologicalAuthenticationResult
        // args.
        mWebView.javaCallJs("${CommConst.JAVA_JS_HEADER_CALLBACK}({id:${data.id}, status:${result == "onSucceeded"}, args:$args})")
    }

    /**
     * NAVIGATION / MINI_PROGRAM 显示原生标题栏; FULL_SCREEN 铺满; 其余在状态栏下方留白
     */
    internal fun applyStyle(style: Int) {
        // The style is stored first, so a style set before the view exists is applied later by
        // onViewCreated.
        this.style = style
        val root = view ?: return
        val showBar = style == WebPageStyle.NAVIGATION.value || style == WebPageStyle.MINI_PROGRAM.value
        root.findViewById<View>(R.id.fl_title_bar).visibility = if (showBar) View.VISIBLE else View.GONE
        // Top padding keeps content below the status bar except in FULL_SCREEN, where it is 0 and
        // the page draws under the bar.
        root.setPadding(0, if (style == WebPageStyle.FULL_SCREEN.value) 0 else BarUtils.getStatusBarHeight(), 0, 0)
    }

    internal fun setTitle(title: String) {
        // Fixes the title so titles reported by the page later are ignored, including after
        // navigation.
        titleFixed = true
        tvTitle.text = title
    }

    /**
     * 标题栏左/右按钮: 文字为空时恢复默认, 点击回调这次调用的 id
     */
    internal fun setBarAction(leading: Boolean, title: String, data: JsCallJavaDataFormat) {
        // requireView throws if this runs before onCreateView or after onDestroyView.
        val tv = requireView().findViewById<TextView>(if (leading) R.id.tv_leading else R.id.tv_tailing)
        // An empty title restores the leading button's back text and back behavior, and hides the
        // trailing button.
        if (title.isEmpty()) {
            if (leading) {
                tv.setText(R.string.web_back)
                tv.setOnClickListener { pageBack() }
            } else {
                tv.visibility = View.GONE
            }
            return
        }
        tv.text = title
        tv.visibility = View.VISIBLE
        // The tap reports the id of the call that set the button, so each later setBarAction
        // replaces the listener with its own id.
        tv.setOnClickListener { javaCallJsCallback(data.id) }
    }

    private fun pageBack() {
        // Does nothing once the fragment is detached.
        val host = activity ?: return
        // A BaseActivity whose onBack returns true has handled back itself; otherwise, and for any
        // other activity type, the activity finishes.
        if (!((host as? BaseActivity)?.onBack() ?: false)) host.finish()
    }

    /**
     * 系统文件选择: 先要存储权限, 没有时提示
     */
    internal fun openFileChooser(accept: String, onResult: (Array<Uri>?) -> Unit) {
        PermissionUtil.callPermissionApply(listOf(android.Manifest.permission.READ_EXTERNAL_STORAGE), {
            // The handler is stored only after permission is granted, and onActivityResult later
            // hands it the chosen URIs. A blank accept value means any type, and multiple
            // selection is allowed.
            fileChooserResult = onResult
            val intent = Intent(Intent.ACTION_GET_CONTENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(accept.ifBlank { "*/*" })
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            startActivityForResult(Intent.createChooser(intent, null), CommConst.OPEN_FILE_CHOOSER_REQUEST_CODE)
        }, {
            // On denial the toast is shown and null is answered at once, so the WebView's chooser
            // callback still gets a value.
            StoragePermissionToastAction()
            onResult(null)
        })
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Other request codes go to the default handling.
        if (requestCode != CommConst.OPEN_FILE_CHOOSER_REQUEST_CODE) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }
        // A cancel or a missing intent gives null. Several picks arrive in clipData and a single
        // pick in data; for example 3 selected files give an array of 3 URIs.
        val uris = if (resultCode != Activity.RESULT_OK || data == null) null else {
            val clip = data.clipData
            if (clip != null) Array(clip.itemCount) { clip.getItemAt(it).uri } else data.data?.let { arrayOf(it) }
        }
        fileChooserResult?.invoke(uris)
        // Cleared after delivery, so the handler is not invoked a second time.
        fileChooserResult = null
    }

    private fun findOfflineRes(url: String): WebResourceResponse? {
        // Returning null lets the request go to the network. That happens when caching is off or
        // when the url's host is in blackList.
        if (!enableCacheDynamicRes || Uri.parse(url).host in blackList) return null
        val pkg = ResMatchController.findOfflineRes(url)
        // On a miss, downloadOnlineRes is started for the url and this request still falls through
        // to the network.
        if (pkg == null) {
            ResMatchController.downloadOnlineRes(url)
            return null
        }
        log("shouldInterceptRequest $url -> ${pkg.targetResPath}")
        // The response streams from the local file at targetResPath, using the mime type and
        // encoding recorded for the package.
        return WebResourceResponse(pkg.mimeType, pkg.encoding, FileInputStream(pkg.targetResPath))
    }

    private inner class PageClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            // A null url is never overridden. Otherwise JumpLinkHelper decides, and true stops the
            // WebView from loading the url itself.
            url ?: return false
            return JumpLinkHelper.getInstance()!!.onJumpResult(this@WebPageFragment, url, jsCallJavaDelegate)
        }

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            // The request overload reuses the string version, so both paths follow the same rules.
            return shouldOverrideUrlLoading(view, request?.url?.toString())
        }

        override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
            // A hit returns the offline response, and null falls back to the default handling.
            return url?.let { findOfflineRes(it) } ?: super.shouldInterceptRequest(view, url)
        }

        override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
            return request?.url?.toString()?.let { findOfflineRes(it) } ?: super.shouldInterceptRequest(view, request)
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            loading.setViewVisibility(View.VISIBLE)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            loading.setViewVisibility(View.GONE)
            // After each finish, BlankCheckUtil checks the page and is given
            // PageFinishedReloadAction to run.
            BlankCheckUtil.startCheck(activity, mWebView, url ?: "", PageFinishedReloadAction(this@WebPageFragment))
        }

        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            super.onReceivedError(view, errorCode, description, failingUrl)
            log("onReceivedError $errorCode $description $failingUrl")
            // The error overlay goes into the web view's parent. Only one is added, however many
            // errors arrive.
            val content = view?.parent as? ViewGroup ?: return
            if (errorView == null) {
                val error = ErrorViewFactory(this@WebPageFragment)()
                // A tap removes the overlay and clears errorView so a later error can add a new
                // one, then reloads the page.
                error.setOnClickListener {
                    content.removeView(error)
                    errorView = null
                    ReloadWebViewAction(this@WebPageFragment)()
                }
                content.addView(error, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                errorView = error
            }
        }
    }

    private inner class ChromeClient : WebChromeClient() {
        override fun onReceivedTitle(view: WebView?, title: String?) {
            super.onReceivedTitle(view, title)
            // Page titles update the bar only until setTitle fixes it.
            if (!titleFixed && title != null) tvTitle.text = title
        }

        override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult): Boolean {
            // Returning true means the PopUtil dialogs take over the JsResult and are responsible
            // for confirming or cancelling it.
            PopUtil.doPop(activity, message, result)
            return true
        }

        override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult): Boolean {
            PopUtil.doPop2(activity, message, result)
            return true
        }

        override fun onJsPrompt(view: WebView?, url: String?, message: String?, defaultValue: String?, result: JsPromptResult): Boolean {
            PopUtil.doPop3(activity, message, result)
            return true
        }

        override fun onShowFileChooser(view: WebView?, callback: ValueCallback<Array<Uri>>?, params: FileChooserParams?): Boolean {
            // Only the first accept type is used, and none means any type. The WebView callback
            // receives null on cancel or permission denial.
            openFileChooser(params?.acceptTypes?.firstOrNull() ?: "") { callback?.onReceiveValue(it) }
            return true
        }
    }
}
