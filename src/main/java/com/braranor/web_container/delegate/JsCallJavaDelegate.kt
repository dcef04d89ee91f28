/*
 * Implements the native side of each bridge action that the fragment's dispatch routes by name.
 * Every method receives the call's args as JSON text. Synchronous ones return JSON text for the
 * callback; asynchronous ones capture the fragment's callData and answer later through
 * JsCallJavaResultCallback, waitResult channels or listener classes. Host work such as user info,
 * audio, GartaRel, app update, pop to root and the Wx actions is forwarded to the
 * NativeSpecialAction given to initSpecialActions, which must run before any of those actions.
 * Values persist in SPUtils, and native pages open through PageRouter.
 */
package com.braranor.web_container.delegate

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.MimeTypeMap
import android.widget.EditText
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.ClipboardUtils
import com.blankj.utilcode.util.DeviceUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.ImageUtils
import com.blankj.utilcode.util.JsonUtils
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.UriUtils
import com.braranor.web_container.base.BaseActivity
import com.braranor.web_container.bean.GetLocationEntity
import com.braranor.web_container.bean.JsCallJavaDataFormat
import com.braranor.web_container.bean.JsCallJavaInputFormat
import com.braranor.web_container.bean.JudgePermissionResult
import com.braranor.web_container.bean.NativeWebViewBean
import com.braranor.web_container.bean.ObjNameBean
import com.braranor.web_container.bean.PreviewExcelFileEntity
import com.braranor.web_container.bean.PreviewFileEntity
import com.braranor.web_container.bean.SaveClipBoardEntity
import com.braranor.web_container.bean.SaveDataBean
import com.braranor.web_container.bean.UploadBean
import com.braranor.web_container.bean.UploadHeader
import com.braranor.web_container.core.BiologicalAuthCallback
import com.braranor.web_container.core.HttpClientFactory
import com.braranor.web_container.core.JsCallJavaResultCallback
import com.braranor.web_container.core.PermissionUtil
import com.braranor.web_container.core.ReloadWebViewAction
import com.braranor.web_container.core.SaveExcelDownloadListener
import com.braranor.web_container.core.SaveVideoDownloadListener
import com.braranor.web_container.core.SendRequestCallback
import com.braranor.web_container.core.WebPageFragment
import com.braranor.web_container.core.WebPageStyle
import com.braranor.web_container.inters.JsCallJavaActions
import com.braranor.web_container.page.CameraBean
import com.braranor.web_container.page.NativePlayVideoBean
import com.braranor.web_container.page.NativeWebViewActivity
import com.braranor.web_container.page.map.SelectMapPointBean
import com.braranor.web_container.router.NativePageRegister
import com.braranor.web_container.router.PageRouter
import com.braranor.web_container.router.RouterConst
import com.braranor.web_container.util.ActivityStackUtil
import com.braranor.web_container.util.Base64Util
import com.braranor.web_container.util.GlideEngine
import com.braranor.web_container.util.ImageSaveUtil
import com.braranor.web_container.util.ImgUtil
import com.braranor.web_container.view.map.DataWithActionBean
import com.braranor.web_container.view.map.OpenMapAdapter
import com.gyf.immersionbar.ImmersionBar
import com.hailong.biometricprompt.fingerprint.FingerprintVerifyManager
import com.ixmeto.xs_push_plugin.Config
import com.ixmeto.xs_push_plugin.XsPush
import com.ixmeto.xs_push_plugin.vendor.UserConnectEngine
import com.ixmeto.xs_webview_plugin.util.PreferenceUtils
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import com.talderex.lib_offline_res_match.livedatabus.LiveDataConst
import com.talderex.lib_offline_res_match.util.DownloadUtil
import com.tencent.smtt.sdk.CookieManager
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.io.File
import java.io.IOException

/**
 * 页面经 XSBridge 调用的原生动作. 同步动作的返回值放进 callbackJs 的 args, 所以都是 JSON 文本;
 * 返回 "" 表示没有结果(status:false). 异步动作用这次调用的 id 稍后回调
 */
class JsCallJavaDelegate(private val webPageFragment: WebPageFragment) : JsCallJavaActions {

    companion object {

        /**
         * 由宿主在启动时注入一次
         */
        internal lateinit var nativeSpecialActions: NativeSpecialAction
            /**
             * Being lateinit, it throws UninitializedPropertyAccessException if a forwarded action
             * runs before initSpecialActions.
             */
            private set

        fun initSpecialActions(nativeSpecialActions: NativeSpecialAction) {
            this.nativeSpecialActions = nativeSpecialActions
        }

        /**
         * judgeHasPermission 的 permissionId 依次对应的权限
         */
        private val PERMISSIONS = listOf(
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CALL_PHONE
        )
    }

    /**
     * 宿主实现的动作(录音、微信、VoIP、更新等)
     */
    interface NativeSpecialAction {
        /**
         * If getUserInfo returns null, the page gets an empty result. For the GartaRel, app update
         * and Wx actions, dispatch turns null into "{}". The return values of the audio methods
         * are not sent, because those calls answer through waitResult.
         */
        fun getUserInfo(): Any?
        fun playAudio(mapString: String): Any?
        fun startRecord(mapString: String): Any?
        fun stopRecord(mapString: String): Any?
        fun openWxMiniProgram(mapString: String): Any?
        fun imageShareToWx(mapString: String): Any?
        fun textShareToWx(mapString: String): Any?
        fun webpageShareToWx(mapString: String): Any?
        fun requestWxPay(mapString: String): Any?
        fun popRoot()
        /**
         * The host method is named loginOut here; the bridge name logoutGartaRel forwards to it.
         */
        fun loginOutGartaRel(mapString: String): Any?
        fun loginGartaRel(mapString: String, success: (response: String) -> Unit, failed: (error: String) -> Unit): Any?
        fun loginGartaRelMD5(mapString: String, success: (response: String) -> Unit, failed: (error: String) -> Unit): Any?
        fun hangupGartaRel(mapParams: String): Any?
        fun callGartaRel(mapString: String): Any?
        fun callAppUpdate(mapString: String): Any?
    }

    /**
     * sp, the host activity and the current call are looked up on each access, not cached.
     */
    private val sp get() = SPUtils.getInstance()
    /**
     * requireActivity throws once the fragment is detached.
     */
    private val activity get() = webPageFragment.requireActivity()
    /**
     * This is the call being dispatched right now. Methods that answer later copy it into a local
     * first, because the next bridge call replaces it.
     */
    private val data get() = webPageFragment.callData

    /**
     * An absent value becomes an empty string rather than null.
     */
    private fun str(p: String, key: String): String = JsonUtils.getString(p, key) ?: ""

    /**
     * Answers a call that was captured earlier, after data may already point at a newer call.
     */
    private fun reply(call: JsCallJavaDataFormat, result: String) {
        JsCallJavaResultCallback(call, webPageFragment)(result)
    }

    /**
     * Opens a registered native page through the router's native page URL, with the page name and
     * optional args packed by generateParamMap; returns the router's success flag.
     */
    private fun openNativePage(page: NativePageRegister.PrePageName, args: Any? = null): Boolean {
        return PageRouter.openPageByUrl(RouterConst.NATIVE_PAGE_URL, PageRouter.generateParamMap(page.name, args))
    }

    // ---------------- 存储与信息 ----------------

    override fun getValue(requestParams: String): String {
        val key = str(requestParams, "key")
        // An absent key gives "" (no result), unlike a stored empty string, which comes back as
        // "\"\"".
        if (!sp.contains(key)) return ""
        // The value is serialized as a JSON string, so stored abc comes back as "abc" with quotes
        // and the callback args stay valid JSON.
        return GsonUtils.toJson(sp.getString(key))
    }

    /**
     * Removal always reports success, even when the key did not exist.
     */
    override fun removeValueFor(requestParams: String): String {
        sp.remove(str(requestParams, "key"))
        return "{}"
    }

    override fun saveValue(requestParams: String) {
        val json = JSONObject(requestParams)
        val value = json.opt("value")
        // Any JSON value is stored as its text: 12 is stored as "12" and {"a":1} as {"a":1}. A
        // missing or JSON null value stores an empty string.
        sp.put(json.optString("key"), if (value == null || value == JSONObject.NULL) "" else value.toString())
    }

    /**
     * 存的是 JSON 对象/数组时原样返回, 否则作为字符串返回
     */
    override fun getValueSupportObject(requestParams: String): String {
        // objectName is preferred, and key is the fallback when objectName is absent.
        val key = GsonUtils.fromJson(requestParams, ObjNameBean::class.java).objectName as String?
            ?: str(requestParams, "key")
        if (!sp.contains(key)) return ""
        val value = sp.getString(key)
        val parsed = try {
            // The parse decides the reply shape. Stored {"a":1} is returned raw as an object,
            // while stored 12 or plain text is returned quoted as a JSON string, for example "12".
            // Text that fails to parse counts as a string.
            JSONTokener(value).nextValue()
        } catch (e: Exception) {
            null
        }
        return if (parsed is JSONObject || parsed is JSONArray) value else GsonUtils.toJson(value)
    }

    override fun getAppInfo(requestParams: String): String {
        return GsonUtils.toJson(
            mapOf(
                "appName" to AppUtils.getAppName(),
                "packageName" to AppUtils.getAppPackageName(),
                "versionName" to AppUtils.getAppVersionName(),
                "versionCode" to AppUtils.getAppVersionCode(),
                "deviceId" to DeviceUtils.getAndroidID()
            )
        )
    }

    override fun getAppVersion(requestParams: String): String {
        return GsonUtils.toJson(
            mapOf("versionName" to AppUtils.getAppVersionName(), "versionCode" to AppUtils.getAppVersionCode())
        )
    }

    override fun getDeviceInfo(requestParams: String): String {
        return GsonUtils.toJson(
            mapOf(
                "deviceId" to DeviceUtils.getAndroidID(),
                "model" to DeviceUtils.getModel(),
                "manufacturer" to DeviceUtils.getManufacturer(),
                "systemVersion" to Build.VERSION.RELEASE,
                "sdkVersion" to Build.VERSION.SDK_INT
            )
        )
    }

    /**
     * 高度以 dp 给出, 与页面的 css px 一致
     */
    override fun getStatusBarHeight(requestParams: String): String {
        // The pixel height is converted to dp; for example 72 px at density 3 gives 24.
        return GsonUtils.toJson(mapOf("height" to SizeUtils.px2dp(BarUtils.getStatusBarHeight().toFloat())))
    }

    override fun getNavigationBarHeight(requestParams: String): String {
        return GsonUtils.toJson(mapOf("height" to SizeUtils.px2dp(BarUtils.getNavBarHeight().toFloat())))
    }

    override fun getUserInfo(mapParams: String): String {
        // A null from the host gives no result; strings are passed through as given, and other
        // objects are serialized.
        val info = nativeSpecialActions.getUserInfo() ?: return ""
        return if (info is String) info else GsonUtils.toJson(info)
    }

    override fun judgeHasPermission(requestParams: String): String {
        // permissionId indexes PERMISSIONS from 0 (camera) to 4 (call phone). An out-of-range id,
        // or a missing one read as -1, returns "". The check only reads the grant state and never
        // asks the user.
        val id = JsonUtils.getInt(requestParams, "permissionId", -1)
        val permission = PERMISSIONS.getOrNull(id) ?: return ""
        val granted = ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED
        return GsonUtils.toJson(JudgePermissionResult(id, granted))
    }

    // ---------------- 页面控制 ----------------

    override fun needLogin() {
        // Builds a new JavaCallFlutterDelegate rather than using the fragment's lazy one.
        JavaCallFlutterDelegate(webPageFragment).needLogin()
    }

    override fun exitApp(requestParams: String) {
        AppUtils.exitApp()
    }

    override fun setTailingAction(requestParams: String) {
        // The current call is passed along so a later button tap calls back with this call's id.
        webPageFragment.setBarAction(false, str(requestParams, "title"), data)
    }

    override fun setLeadingAction(requestParams: String) {
        webPageFragment.setBarAction(true, str(requestParams, "title"), data)
    }

    override fun setPageTitle(requestParams: String) {
        webPageFragment.setTitle(str(requestParams, "title"))
    }

    override fun setPageStyle(requestParams: String) {
        // A missing style falls back to NAVIGATION.
        webPageFragment.applyStyle(JsonUtils.getInt(requestParams, "style", WebPageStyle.NAVIGATION.value))
    }

    override fun setStatusBarStyle(requestParams: String) {
        // dark defaults to true, which gives dark status bar text.
        ImmersionBar.with(activity).statusBarDarkFont(JsonUtils.getBoolean(requestParams, "dark", true)).init()
    }

    override fun pushPage(requestParams: String) {
        openWebPage(requestParams)
    }

    private fun openWebPage(requestParams: String): Boolean {
        // Returns false without opening anything when NativeWebViewBean.parse gives null;
        // replaceCurrent relies on this to keep the current page.
        val bean = NativeWebViewBean.parse(requestParams) ?: return false
        return openNativePage(NativePageRegister.PrePageName.NATIVE_WEB_VIEW, bean)
    }

    override fun replaceCurrent(requestParams: String) {
        // The current activity finishes only after the new page opened successfully.
        if (openWebPage(requestParams)) activity.finish()
    }

    override fun reloadPage(requestParams: String) {
        ReloadWebViewAction(webPageFragment)()
    }

    override fun popBack(requestParams: String) {
        activity.finish()
    }

    /**
     * 关闭栈中打开 url 的网页之上的所有页面
     */
    override fun popBackTo(requestParams: String) {
        val target = str(requestParams, "url")
        val stack = ActivityStackUtil.currentStack
        // Searches from the top for the latest NativeWebViewActivity whose url equals target;
        // runCatching treats a url that cannot be read as no match.
        val index = stack.indexOfLast { it is NativeWebViewActivity && runCatching { it.url }.getOrNull() == target }
        // No match leaves the stack unchanged.
        if (index < 0) return
        // Every activity above the match is finished; for example, in a stack of 5 with the match
        // at index 1, indices 2 to 4 finish.
        stack.drop(index + 1).forEach { it.finish() }
    }

    override fun popRoot(requestParams: String) {
        nativeSpecialActions.popRoot()
    }

    override fun triggerBackPressed(requestParams: String) {
        // Web history goes back first, and the activity's own back handling runs only when there
        // is none.
        if (!webPageFragment.onBack()) activity.onBackPressed()
    }

    /**
     * 拦截返回键: 之后的返回键交给页面, 回调这次调用的 id
     */
    override fun shouldBlockPopGesture(requestParams: String) {
        val host = activity as? BaseActivity ?: return
        // block defaults to true, and the id stored on the activity is this call's id.
        host.isBlock = JsonUtils.getBoolean(requestParams, "block", true)
        host.blockCallbackId = data.id
    }

    // ---------------- 网络与文件 ----------------

    override fun sendRequest(requestParams: String) {
        val json = JSONObject(requestParams)
        val url = json.optString("url")
        // The method defaults to GET and is upper-cased, so "post" becomes POST.
        val method = json.optString("method", "GET").uppercase()
        val params = json.optJSONObject("params")
        val builder = Request.Builder()
        // Header values are read with optString, so non-string values are sent as their text.
        json.optJSONObject("header")?.let { header ->
            header.keys().forEach { builder.addHeader(it, header.optString(it)) }
        }
        if (method == "GET") {
            // GET puts params into the query string, so {a:1} adds ?a=1. toHttpUrl throws on an
            // invalid url, which jsCallJava catches and answers with "".
            val httpUrl = url.toHttpUrl().newBuilder()
            params?.keys()?.forEach { httpUrl.addQueryParameter(it, params.optString(it)) }
            builder.url(httpUrl.build()).get()
        } else {
            // Other methods send params as a JSON body, or "{}" when params is absent.
            val body = (params?.toString() ?: "{}").toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
            builder.url(url).method(method, body)
        }
        // The response is answered later by SendRequestCallback, which gets the current call.
        HttpClientFactory().newCall(builder.build()).enqueue(SendRequestCallback(data, webPageFragment))
    }

    /**
     * success 收到 (服务器返回, 文件名, 文件大小), failed 收到失败原因
     */
    override fun upload(
        requestParams: String,
        success: (response: String, fileName: String, fileSize: Long) -> Unit,
        failed: (error: String) -> Unit
    ) {
        val bean = GsonUtils.fromJson(requestParams, UploadBean::class.java)
        val file = File(bean.path)
        // Extra form fields come first, then the file part under fileKey, or "file" by default.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
        (bean.params as Map<String, String>?)?.forEach { (key, value) -> body.addFormDataPart(key, value) }
        // An unknown extension gives a null media type for the file part.
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase())
        body.addFormDataPart(bean.fileKey ?: "file", file.name, file.asRequestBody(mimeType?.toMediaTypeOrNull()))
        val builder = Request.Builder().url(bean.url).post(body.build())
        val header = JSONObject(GsonUtils.toJson((bean.header as UploadHeader?) ?: UploadHeader()))
        // UploadHeader is turned into a JSONObject so its fields can be looped over, and a missing
        // Authorization is filled from WebPageFragment.token().
        if (header.optString("Authorization").isEmpty()) header.put("Authorization", WebPageFragment.token())
        // Empty header values are skipped rather than sent.
        header.keys().forEach { key ->
            header.optString(key).takeIf { it.isNotEmpty() }?.let { builder.addHeader(key, it) }
        }
        HttpClientFactory().newCall(builder.build()).enqueue(object : Callback {
            // Both callbacks run on OkHttp's worker thread, not on the main thread.
            override fun onFailure(call: Call, e: IOException) {
                failed(e.toString())
            }

            override fun onResponse(call: Call, response: Response) {
                val res = response.body?.string() ?: ""
                // success gets the body, the file name and its size in bytes. A non-2xx response
                // calls failed with just its code, for example code=500.
                if (response.isSuccessful) {
                    success(res, file.name, file.length())
                } else {
                    failed("上传失败 code=${response.code}")
                }
            }
        })
    }

    override fun download(requestParams: String) {
        val url = str(requestParams, "url")
        // The file is saved into downloadDir, and SaveVideoDownloadListener gets the url and the
        // call to answer.
        DownloadUtil.get().download(url, downloadDir(), SaveVideoDownloadListener(url, data, webPageFragment))
    }

    private fun downloadDir(): String {
        // Falls back to a download folder in internal storage when external storage is
        // unavailable.
        val dir = webPageFragment.requireContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?: File(webPageFragment.requireContext().filesDir, "download")
        return dir.absolutePath
    }

    /**
     * 本地文件 (localPath) 直接打开, 网络文件 (url) 先下载再打开
     */
    override fun previewFile(requestParams: String) {
        // localPath wins over url.
        val localPath = GsonUtils.fromJson(requestParams, PreviewExcelFileEntity::class.java).localPath as String?
        if (!localPath.isNullOrEmpty()) {
            openFile(localPath)
            return
        }
        val url = GsonUtils.fromJson(requestParams, PreviewFileEntity::class.java).url
        val listener = SaveExcelDownloadListener(data, webPageFragment)
        // Delegating to listener keeps all of its callbacks. Only success is overridden, so that
        // after the listener has run the file is also opened on the main thread.
        DownloadUtil.get().download(url, downloadDir(), object : DownloadUtil.OnDownloadListener by listener {
            override fun onDownloadSuccess(path: String, contentType: String) {
                listener.onDownloadSuccess(path, contentType)
                Handler(Looper.getMainLooper()).post { openFile(path) }
            }
        })
    }

    /**
     * 交给能打开该类型文件的 App
     */
    private fun openFile(path: String) {
        // Skipped when the fragment is detached.
        val host = webPageFragment.activity ?: return
        val file = File(path)
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: "*/*"
        // file2Uri supplies the URI, and the read grant lets the receiving app open it.
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(UriUtils.file2Uri(file), mimeType)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        host.startActivity(Intent.createChooser(intent, null))
    }

    /**
     * 把 data 写入 fileName, 返回保存路径
     */
    override fun saveData(requestParams: String): String {
        val json = JSONObject(requestParams)
        // The default name uses the current time in milliseconds, for example data_<millis>.txt.
        val name = json.optString("fileName").ifEmpty { "data_" + System.currentTimeMillis() + ".txt" }
        val context = webPageFragment.requireContext()
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) ?: context.filesDir
        dir.mkdirs()
        // File(name).name keeps only the last path segment, so "a/b/c.txt" is written as c.txt
        // inside dir.
        val file = File(dir, File(name).name)
        // Non-string data is written as its JSON text, and an existing file of that name is
        // overwritten.
        file.writeText(json.opt("data")?.toString() ?: "")
        return GsonUtils.toJson(SaveDataBean(file.absolutePath))
    }

    override fun selectLocalFile(requestParams: String) {
        val call = data
        webPageFragment.openFileChooser(str(requestParams, "accept")) { uris ->
            if (uris == null) {
                reply(call, "")
            } else {
                // URIs that cannot be mapped to a file are dropped; for example, 3 picks with one
                // unmappable give 2 paths.
                reply(call, GsonUtils.toJson(uris.mapNotNull { UriUtils.uri2File(it)?.absolutePath }))
            }
        }
    }

    // ---------------- 媒体与设备 ----------------

    override fun openCamera(requestParams: String) {
        // The result listener is registered before the camera page opens, so its result is not
        // missed.
        webPageFragment.waitResult(LiveDataConst.ON_OPEN_CAMERA_RESULT, data)
        openNativePage(NativePageRegister.PrePageName.NATIVE_CAMERA_PAGE, CameraBean.parse(requestParams) ?: CameraBean())
    }

    /**
     * 相册选图: 回调每张图压缩后的路径及缩略图 base64
     */
    override fun openPhoto(requestParams: String) {
        val call = data
        // A count below 1 is raised to 1, and any count above 1 switches to multiple selection.
        val count = JsonUtils.getInt(requestParams, "count", 1).coerceAtLeast(1)
        PictureSelector.create(activity)
            .openGallery(PictureMimeType.ofImage())
            .imageEngine(GlideEngine.createGlideEngine())
            .selectionMode(if (count > 1) PictureConfig.MULTIPLE else PictureConfig.SINGLE)
            .maxSelectNum(count)
            .forResult(object : OnResultCallbackListener<LocalMedia> {
                override fun onResult(result: MutableList<LocalMedia>?) {
                    val images = result.orEmpty().map {
                        // realPath is preferred, with path as the fallback.
                        val path = it.realPath.takeIf { p -> !p.isNullOrEmpty() } ?: it.path
                        // Each image gives the path of a compressed copy plus a thumbnail base64
                        // made from the source.
                        mapOf("path" to ImgUtil.compressImg(path), "base64" to Base64Util.createImageThumbBase64(path))
                    }
                    reply(call, GsonUtils.toJson(images))
                }

                override fun onCancel() {
                    reply(call, "")
                }
            })
    }

    /**
     * base64 图片直接存相册; url 图片下载后存相册
     */
    override fun savePhoto(requestParams: String): String {
        val base64 = str(requestParams, "base64")
        if (base64.isNotEmpty()) {
            // Text up to the first comma is dropped, which removes a data URL prefix; plain base64
            // has no comma and passes unchanged. A failed decode gives "".
            val bitmap = Base64Util.base64ToBitmap(base64.substringAfter(",")) ?: return ""
            // Saved as JPEG whatever the source format; a failed save gives "".
            val file = ImageUtils.save2Album(bitmap, Bitmap.CompressFormat.JPEG) ?: return ""
            return GsonUtils.toJson(SaveDataBean(file.absolutePath))
        }
        val url = str(requestParams, "url")
        if (url.isEmpty()) return ""
        // The url route returns "{}" at once, and the download and save finish later without
        // reporting to the page.
        ImageSaveUtil.download(url)
        return "{}"
    }

    override fun imageBrowser(requestParams: String) {
        val json = JSONObject(requestParams)
        val array = json.optJSONArray("images") ?: JSONArray()
        val images = MutableList(array.length()) { array.optString(it) }
        (activity as? BaseActivity)?.showImageBrowser(json.optInt("index"), images)
    }

    override fun scanCode(requestParams: String) {
        // As with the camera, the listener is registered before the scan page opens.
        webPageFragment.waitResult(LiveDataConst.ON_SCAN_CODE_RESULT, data)
        openNativePage(NativePageRegister.PrePageName.NATIVE_SCAN_QRCODE)
    }

    /**
     * 选点结果经 LOCATION_MAP_SELECTED 稍后回调
     */
    override fun locationMapSelect(requestParams: String): String {
        webPageFragment.waitResult(LiveDataConst.LOCATION_MAP_SELECTED, data)
        openNativePage(NativePageRegister.PrePageName.NATIVE_MAP_SELECTED_POINT, SelectMapPointBean.parse(requestParams))
        // dispatch calls this without reply, so the return value is not sent; the answer comes
        // through waitResult.
        return ""
    }

    /**
     * 列出已安装的地图 App, 选中后导航到 (lat, lng, name)
     */
    override fun openMapApp(requestParams: String): String {
        val lat = str(requestParams, "lat")
        val lng = str(requestParams, "lng")
        // Only the name is URL-encoded; lat and lng go into the URIs as given.
        val name = Uri.encode(str(requestParams, "name"))
        // Only the installed map apps are offered, in this fixed order.
        val maps = listOf(
            Triple("高德地图", "com.autonavi.minimap", "androidamap://viewMap?sourceApplication=app&poiname=$name&lat=$lat&lon=$lng&dev=0"),
            Triple("百度地图", "com.baidu.BaiduMap", "baidumap://map/marker?location=$lat,$lng&title=$name&coord_type=gcj02"),
            Triple("腾讯地图", "com.tencent.map", "qqmap://map/marker?marker=coord:$lat,$lng;title:$name")
        ).filter { AppUtils.isAppInstalled(it.second) }
        // With none installed, a toast is shown and there is no result.
        if (maps.isEmpty()) {
            ToastUtils.showShort("未安装地图应用")
            return ""
        }
        val dialog = Dialog(activity)
        // Each row closes the dialog before launching its app by package. A cancel row is always
        // appended at the end.
        val items = maps.map { (label, pkg, uri) ->
            DataWithActionBean(label) {
                dialog.dismiss()
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(pkg))
            }
        } + DataWithActionBean("取消") { dialog.dismiss() }
        val list = RecyclerView(activity)
        list.layoutManager = LinearLayoutManager(activity)
        list.adapter = OpenMapAdapter().apply { setData(items) }
        list.setBackgroundColor(Color.WHITE)
        dialog.setContentView(list)
        // The list is shown as a bottom sheet at full width and content height.
        dialog.window?.setGravity(Gravity.BOTTOM)
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.show()
        // Returns "{}" as soon as the dialog shows; the user's choice is not reported back.
        return "{}"
    }

    override fun playVideo(requestParams: String) {
        openNativePage(NativePageRegister.PrePageName.NATIVE_PLAY_VIDEO, NativePlayVideoBean.parse(requestParams))
    }

    /**
     * 播放结果由 Flutter 经 stopRecord 频道送回
     */
    override fun playAudio(requestParams: String): Any? {
        webPageFragment.waitResult("stopRecord", data)
        return nativeSpecialActions.playAudio(requestParams)
    }

    override fun startRecord(requestParams: String): Any? {
        // Registered before asking the host, so an early answer on startRecord is caught.
        webPageFragment.waitResult("startRecord", data)
        return nativeSpecialActions.startRecord(requestParams)
    }

    override fun stopRecord(requestParams: String): Any? {
        // Shares the stopRecord channel with playAudio. waitResult keeps only the latest caller,
        // so a newer call of either replaces an older pending one.
        webPageFragment.waitResult("stopRecord", data)
        return nativeSpecialActions.stopRecord(requestParams)
    }

    /**
     * 定位权限后取最近一次位置
     */
    fun getLocation(requestParams: String) {
        val call = data
        PermissionUtil.callPermissionApply(listOf(Manifest.permission.ACCESS_FINE_LOCATION), {
            val manager = activity.getSystemService(LocationManager::class.java)
            // Among enabled providers the most recent fix by time wins, and providers that throw
            // are skipped.
            val location = manager.getProviders(true)
                .mapNotNull { runCatching { manager.getLastKnownLocation(it) }.getOrNull() }
                .maxByOrNull { it.time }
            // Coordinates are sent as strings. Having no fix gives "", and so does permission
            // denial.
            reply(call, location?.let { GsonUtils.toJson(GetLocationEntity(it.longitude.toString(), it.latitude.toString())) } ?: "")
        }, {
            reply(call, "")
        })
    }

    // ---------------- 系统 ----------------

    override fun getClipboardContent(requestParams: String): String {
        return GsonUtils.toJson(SaveClipBoardEntity(ClipboardUtils.getText()?.toString() ?: ""))
    }

    override fun saveClipboardContent(requestParams: String): String {
        ClipboardUtils.copyText(GsonUtils.fromJson(requestParams, SaveClipBoardEntity::class.java).content)
        return "{}"
    }

    override fun updateKeyboardAutoAdaption(requestParams: String): String {
        val enable = JsonUtils.getBoolean(requestParams, "enable", true)
        // Enabled resizes the window for the keyboard; disabled leaves the layout alone.
        activity.window.setSoftInputMode(
            if (enable) WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE else WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
        )
        return "{}"
    }

    /**
     * needNativeInput 为 true 时弹原生输入框, 确认后回调填好 textContent 的同一结构
     */
    override fun showKeyboard(requestParams: String) {
        val call = data
        val input = GsonUtils.fromJson(requestParams, JsCallJavaInputFormat::class.java)
        // Only "true" or "1" opens the native input box; any other value just shows the soft
        // keyboard for the web view.
        if (input.needNativeInput != "true" && input.needNativeInput != "1") {
            KeyboardUtils.showSoftInput(webPageFragment.mWebView)
            return
        }
        val editText = EditText(activity)
        editText.setText(input.textContent as String?)
        // The dialog is not cancelable, so the call is answered by one of its two buttons.
        AlertDialog.Builder(activity)
            .setView(editText)
            .setPositiveButton("确定") { _, _ ->
                input.textContent = editText.text.toString()
                // The same input object comes back with textContent replaced, so the other fields
                // the page sent are returned unchanged.
                reply(call, GsonUtils.toJson(input))
            }
            .setNegativeButton("取消") { _, _ -> reply(call, "") }
            .setCancelable(false)
            .show()
        KeyboardUtils.showSoftInput(editText)
    }

    override fun hideKeyboard(requestParams: String) {
        KeyboardUtils.hideSoftInput(activity)
    }

    override fun makePhoneCall(requestParams: String) {
        // ACTION_DIAL only fills in the dialer and places no call.
        activity.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + str(requestParams, "phoneNo"))))
    }

    override fun openSysSetting(requestParams: String) {
        // Opens this app's own details screen in system settings.
        activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.packageName)))
    }

    override fun openBrowser(requestParams: String): String {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(str(requestParams, "url"))))
        return "{}"
    }

    /**
     * 有 scheme 时按 scheme 打开, 否则按包名启动
     */
    override fun openApp(requestParams: String) {
        val scheme = str(requestParams, "scheme")
        val packageName = str(requestParams, "packageName")
        // A scheme wins over packageName.
        if (scheme.isNotEmpty()) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(scheme)))
        } else if (AppUtils.isAppInstalled(packageName)) {
            AppUtils.launchApp(packageName)
        } else {
            ToastUtils.showShort("未安装该应用")
        }
    }

    /**
     * 使 domain 下的 cookie 立即过期
     */
    override fun clearDomain(requestParams: String) {
        val domain = str(requestParams, "domain")
        val cookieManager = CookieManager.getInstance()
        // Each name=value pair is rewritten with an empty value and an expiry in the past, so
        // "a=1; b=2" yields expired cookies a and b.
        cookieManager.getCookie(domain)?.split(";")?.forEach {
            val name = it.substringBefore("=").trim()
            cookieManager.setCookie(domain, "$name=; Expires=Thu, 01 Jan 1970 00:00:00 GMT")
        }
        // flush writes the change to storage.
        cookieManager.flush()
    }

    // ---------------- 服务 ----------------

    /**
     * 与 Flutter 的 initPushSDK 相同: 注册推送 SDK, 再向推送后台登记设备
     */
    override fun initMessagePush(requestParams: String) {
        val json = JSONObject(requestParams)
        val context = webPageFragment.requireContext().applicationContext
        // A blank deviceId or baseUrl keeps the current Config; a new baseUrl also calls
        // Config.reset().
        json.optString("deviceId").takeIf { it.isNotBlank() }?.let { Config.deviceId = it }
        json.optString("baseUrl").takeIf { it.isNotBlank() }?.let {
            Config.BASE_URL = it
            Config.reset()
        }
        XsPush.instance.init(
            context,
            json.optString("pushAppId").ifEmpty { null },
            json.optString("appVersion").ifEmpty { AppUtils.getAppVersionName() },
            json.optString("xiaoMiAppId").ifEmpty { null },
            json.optString("xiaoMiAppKey").ifEmpty { null }
        )
        // If init did not take, the client setup below is skipped; bind and unbind check hasInit
        // too.
        if (!XsPush.instance.hasInit()) return
        PreferenceUtils.init(context)
        // Uses the client id stored in the push preferences, or "" when none is stored.
        UserConnectEngine.init(context, PreferenceUtils.getString(PreferenceUtils.KEY_PUSH_CLIENT_ID) ?: "")
    }

    override fun bindMessageUser(requestParams: String) {
        if (!XsPush.instance.hasInit()) return
        val json = JSONObject(requestParams)
        UserConnectEngine.bindUser(json.optString("userId"), json.optString("bizType"), json.optString("token"))
    }

    /**
     * 没给的参数用已绑定的用户
     */
    override fun unBindMessageUser(requestParams: String) {
        if (!XsPush.instance.hasInit()) return
        val json = JSONObject(requestParams)
        UserConnectEngine.unbindUser(
            json.optString("userId").ifEmpty { Config.AppInfo.userId },
            json.optString("bizType").ifEmpty { Config.AppInfo.bizType },
            json.optString("token").ifEmpty { Config.AppInfo.token }
        )
    }

    /**
     * 指纹验证, 结果经 BiologicalAuthCallback 回调这次调用
     */
    fun biologicalAuthentication(requestParams: String) {
        // The result arrives through BiologicalAuthCallback, which gets the call captured here at
        // build time.
        FingerprintVerifyManager.Builder(activity)
            .callback(BiologicalAuthCallback(webPageFragment, data))
            .build()
    }

    override fun callAppUpdate(requestParams: String): Any? {
        return nativeSpecialActions.callAppUpdate(requestParams)
    }

    override fun callGartaRel(requestParams: String): Any? {
        return nativeSpecialActions.callGartaRel(requestParams)
    }

    override fun hangupGartaRel(requestParams: String): Any? {
        return nativeSpecialActions.hangupGartaRel(requestParams)
    }

    override fun logoutGartaRel(requestParams: String): Any? {
        // The bridge name logoutGartaRel maps to the host's loginOutGartaRel.
        return nativeSpecialActions.loginOutGartaRel(requestParams)
    }

    override fun loginGartaRel(
        requestParams: String,
        success: (response: String) -> Unit,
        failed: (error: String) -> Unit
    ): Any? {
        // success and failed are the fragment's LoginGartaRel callbacks, and the host calls one of
        // them later.
        return nativeSpecialActions.loginGartaRel(requestParams, success, failed)
    }

    override fun loginGartaRelMD5(
        requestParams: String,
        success: (response: String) -> Unit,
        failed: (error: String) -> Unit
    ): Any? {
        return nativeSpecialActions.loginGartaRelMD5(requestParams, success, failed)
    }
}
