/*
 * Routes calls from Flutter over one MethodChannel to native work: offline package refresh,
 * offline package listing, a single-image album picker, or handlers that other code registers by
 * method name. initHandler binds the channel to the FlutterBoost engine's Dart executor and
 * installs one dispatcher that checks the built-in names first, then the registry, and otherwise
 * answers notImplemented. The registry is read at call time, so registerAction works whether it
 * runs before or after initHandler.
 */
package com.braranor.web_container.commu

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log

import com.blankj.utilcode.util.ActivityUtils
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.PictureSelectionModel
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.listener.OnResultCallbackListener
import com.talderex.lib_offline_res_match.core.controller.ResUpdateController
import com.braranor.web_container.util.GlideEngine

import io.flutter.plugin.common.MethodChannel

//Desc: 将关于flutter方法办法调用的流程独立
object FlutterMethodHandler {

    private const val OPEN_CAMERA = "openCamera"

    private const val OPEN_ALBUM = "openAlbum"

    private const val UPDATE_OFFLINE_PACKAGE = "updateOfflinePackage"

    private const val SHOW_OFFLINE_PACKAGE_BEAN = "showOfflinePackageBean"

    /**
     * Stored by initHandler but not read anywhere in this object.
     */
    private var mContext: Context? = null

    /**
     * Only set and used inside initHandler; calling initHandler again builds a new channel.
     */
    private lateinit var methodChannel: MethodChannel

    /**
     * Registry filled by registerAction. It may hold several entries with the same method name.
     */
    private val invokers = mutableListOf<NativeInvoker>()

    fun initHandler(context: Context, channelName: String) {
        mContext = context
        methodChannel = MethodChannel(com.idlefish.flutterboost.FlutterBoost.instance().engineProvider().dartExecutor, channelName)
        methodChannel.setMethodCallHandler { call, result ->
            Log.d("methodChannelTag", call.method)

            // Built-in names are checked before the registry, so a registered handler that uses
            // one of these names is never reached.
            if (call.method == UPDATE_OFFLINE_PACKAGE) {
                ResUpdateController.requestNetResViaFlutter { succeeded, msg ->
                    //在主线程中执行后续操作
                    Handler(Looper.getMainLooper()).post {
                        // The reply is a single string, for example succeeded=true and msg "done"
                        // give "true done".
                        result.success(succeeded.toString() + " " + msg)
                    }
                }
            } else if (call.method == SHOW_OFFLINE_PACKAGE_BEAN) {
                // The reply is a map with a single key, fileNames.
                result.success(mapOf("fileNames" to ResUpdateController.showOfflinePackageBean()))
            } else if (call.method == OPEN_ALBUM) {
                Log.d("topActivityTag", "" + ActivityUtils.getTopActivity())
                // The picker opens on whatever activity is on top when the call arrives, for
                // images only.
                val selectionModel: PictureSelectionModel = PictureSelector.create(ActivityUtils.getTopActivity())
                    .openGallery(PictureMimeType.ofImage())
                // 外部传入图片加载引擎
                selectionModel.imageEngine(GlideEngine.createGlideEngine())
                selectionModel.selectionMode(PictureConfig.SINGLE)
                selectionModel.forResult(object : OnResultCallbackListener<LocalMedia> {
                    override fun onCancel() {
                        // A cancel replies with an empty string, while a pick replies with a map,
                        // so the Dart side gets different types.
                        result.success("")
                    }

                    override fun onResult(res: MutableList<LocalMedia>?) {
                        Log.d("topActivityTag", "res->" + res)
                        if (res == null) {
                            return
                        }

                        // Single selection mode means only the first item matters. If both
                        // realPath and path are missing, imagePath is sent as "".
                        var realPath = res[0]?.realPath ?: ""
                        Log.d("topActivityTag", "realPath->" + realPath)
                        if (TextUtils.isEmpty(realPath)) {
                            //没有原始路径，用path路径
                            realPath = res[0]?.path ?: ""
                            Log.d("topActivityTag", "path->" + realPath)
                        }
                        result.success(mapOf("imagePath" to realPath))
                    }
                })
            } else if (judgeContain(call.method)) {
                // Arguments that are null or not a map are replaced by an empty map, so handlers
                // always receive a map.
                invokeMethod(
                    call.method,
                    if (call.arguments != null && call.arguments is Map<*, *>) call.arguments as Map<String, Any?> else mapOf(),
                    result
                )
            } else {
                result.notImplemented()
            }
        }
    }

    /**
     * Runs every registered entry whose name matches, in the order they were added.
     */
    private fun invokeMethod(method: String, args: Map<String, Any?>, result: MethodChannel.Result) {
        invokers.forEach {
            if (it.method == method) {
                it.deal.invoke(args, result)
            }
        }
    }

    /**
     * Returns true as soon as one entry matches, and false for an empty registry.
     */
    private fun judgeContain(method: String): Boolean {
        invokers.forEach {
            if (it.method == method) {
                return true
            }
        }
        return false
    }


    /**
     * Adds the handler and never replaces one; a handler receives the call's map arguments and the
     * channel result it must answer.
     */
    fun registerAction(method: String, deal: (Map<String, Any?>, MethodChannel.Result) -> Unit) {
        invokers.add(NativeInvoker(method, deal))
    }


    data class NativeInvoker(
        val method: String, val deal: (Map<String, Any?>, MethodChannel.Result) -> Unit
    )
}
