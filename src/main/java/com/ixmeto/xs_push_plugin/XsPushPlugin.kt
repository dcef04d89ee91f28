/*
 * Exposes push-notification control to Dart over the "xs_push_plugin" method channel, and
 * onMethodCall routes each named call to PushManager, XsPush, UserConnectEngine, Config or
 * PreferenceUtils. Both registration paths, registerWith and onAttachedToEngine, create the
 * channel, store a context through setContext and register XsPushBridge on the same messenger.
 * Calls that need the context either answer with ERROR_CONTEXT_NOT_INITIALIZED or dereference it
 * directly. initPushSDK has to run first, because bindUser and unbindUser reject calls while
 * XsPush reports it has not initialized. Attaching any activity other than RouteActivity sets the
 * shared MAIN_ACTIVITY_LAUNCHED flag.
 */
package com.ixmeto.xs_push_plugin

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.annotation.NonNull
import com.igexin.sdk.PushManager
import com.ixmeto.xs_push_plugin.route.RouteActivity
import com.ixmeto.xs_push_plugin.util.LogUtil
import com.ixmeto.xs_push_plugin.vendor.UserConnectEngine
import com.ixmeto.xs_webview_plugin.util.PreferenceUtils
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.Registrar

class XsPushPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {

    companion object {

        @JvmStatic
        fun registerWith(registrar: Registrar) {
            LogUtil.e("registerWith")
            val channel = MethodChannel(registrar.messenger(), "xs_push_plugin")
            val instance = XsPushPlugin()
            val context: Context = registrar.activeContext()
            instance.setContext(context)
            channel.setMethodCallHandler(instance)
            XsPushBridge.getInstance().registerMethodChannel(registrar.messenger())
        }

        /**
         * Error code sent back by the context-guarded calls in onMethodCall when setContext has
         * not run.
         */
        const val ERROR_CONTEXT_NOT_INITIALIZED: String = "error_context_not_initialized"

        // Set once an activity other than RouteActivity has been attached
        @JvmField
        var MAIN_ACTIVITY_LAUNCHED = false
    }

    /**
     * Null until one of the two registration paths calls setContext.
     */
    private var context: Context? = null
    /**
     * Assigned only in onAttachedToEngine, so onDetachedFromEngine can clear its handler.
     */
    private var channel: MethodChannel? = null

    /**
     * Besides storing the context, this seeds Config's device id and initializes PreferenceUtils,
     * which initPushSDK later reads the client id from.
     */
    fun setContext(context: Context) {
        this.context = context
        Config.initDeviceId(context)
        PreferenceUtils.init(context)
    }

    /**
     * Builds an explicit intent aimed at RouteActivity inside the given package and sends it back
     * to Dart as an intent-scheme URI string. msgId is widened to Long before it goes into the
     * extras, so 7 arrives as 7L and the receiver must read it as a long extra.
     */
    private fun generateIntentUri(
        packageName: String,
        msgId: Int,
        pushType: Int,
        payload: String,
        result: MethodChannel.Result
    ) {
        val intent = Intent()
        intent.`package` = packageName
        intent.putExtra("msgId", msgId.toLong())
        intent.putExtra("pushType", pushType)
        intent.putExtra("payload", payload)
        intent.action = "com.ixmeto.action.push"
        intent.component = ComponentName(packageName, "com.ixmeto.xs_push_plugin.route.RouteActivity")
        LogUtil.d("intent: ${intent.toUri(Intent.URI_INTENT_SCHEME)}")
        result.success(intent.toUri(Intent.URI_INTENT_SCHEME))
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        LogUtil.e("registeronAttachedToEngineWith")
        channel = MethodChannel(flutterPluginBinding.flutterEngine.dartExecutor, "xs_push_plugin")
        val context: Context = flutterPluginBinding.applicationContext
        setContext(context)
        channel?.setMethodCallHandler(this)
        XsPushBridge.getInstance()
            .registerMethodChannel(flutterPluginBinding.binaryMessenger)
    }


    /**
     * Only the method handler is cleared here; the XsPushBridge registration is left as it is.
     */
    override fun onDetachedFromEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
    }

    override fun onAttachedToActivity(@NonNull binding: ActivityPluginBinding) {
        // RouteActivity is excluded, so a launch that goes only through the routing activity
        // leaves the flag false. No shown code sets it back to false once it is true.
        if (binding.activity !is RouteActivity) {
            MAIN_ACTIVITY_LAUNCHED = true
        }
    }

    /**
     * The config-change and detach callbacks are empty, so MAIN_ACTIVITY_LAUNCHED keeps its value
     * across them.
     */
    override fun onDetachedFromActivityForConfigChanges() {
    }

    override fun onReattachedToActivityForConfigChanges(@NonNull binding: ActivityPluginBinding) {
    }

    override fun onDetachedFromActivity() {
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "getPlatformVersion" -> {
                result.success("Android " + android.os.Build.VERSION.RELEASE)
            }
            "isPushTurnedOn" -> {
                // The elvis branch sends the error and returns from onMethodCall in one
                // expression.
                val ctx = context ?: return result.error(ERROR_CONTEXT_NOT_INITIALIZED, "isPushTurnedOn", "")
                result.success(PushManager.getInstance().isPushTurnedOn(ctx))
            }
            "setDebugLogger" -> {
                // Arguments are optional here, and a missing TAG defaults to "PUSH_LOG". toString
                // lets a non-string TAG value still serve as the log tag.
                val arguments = call.arguments as Map<String, Any?>?
                val tag: Any = arguments?.get("TAG") ?: "PUSH_LOG"
                PushManager.getInstance().setDebugLogger(context!!) { Log.i(tag.toString(), it) }
                PushManager.getInstance().checkManifest(context!!)
                result.success(true)
            }
            "generateIntentUri" -> {
                // These casts are non-null, so if any of pkg, msgId, pushType or payLoad (capital
                // L) is missing or has the wrong type, the call throws instead of sending a
                // channel error.
                val arguments = call.arguments as Map<String, Any>
                val packageName = arguments["pkg"] as String
                val msgId = arguments["msgId"] as Int
                val pushType = arguments["pushType"] as Int
                val payLoad = arguments["payLoad"] as String
                generateIntentUri(packageName, msgId, pushType, payLoad, result)
            }
            "setHwBadgeNum" -> {
                val ctx = context ?: return result.error(ERROR_CONTEXT_NOT_INITIALIZED, "setHwBadgeNum", "")
                // If badgeNum is missing or not an Int, the safe cast yields null and the badge is
                // set to 0.
                val arguments = call.arguments as Map<String, Any?>?
                PushManager.getInstance().setHwBadgeNum(ctx, (arguments?.get("badgeNum") as? Int) ?: 0)
                result.success(true)
            }
            "turnOnPush" -> {
                val ctx = context ?: return result.error(ERROR_CONTEXT_NOT_INITIALIZED, "turnOnPush", "")
                val pushManager = PushManager.getInstance()
                pushManager.turnOnPush(ctx)
                result.success(true)
            }
            "turnOffPush" -> {
                val ctx = context ?: return result.error(ERROR_CONTEXT_NOT_INITIALIZED, "turnOffPush", "")
                val pushManager = PushManager.getInstance()
                pushManager.turnOffPush(ctx)
                result.success(true)
            }
            "initPushSDK" -> {
                Log.d("asdfsafxcf", "initPushSDK")
                val arguments = call.arguments as Map<String, Any?>?
                val pushAppId = arguments?.get("pushAppId") as? String
                val appVersion = arguments?.get("appVersion") as? String
                val xiaoMiAppId = arguments?.get("xiaoMiAppId") as? String
                val xiaoMiAppKey = arguments?.get("xiaoMiAppKey") as? String
                val deviceId = arguments?.get("deviceId") as? String
                val baseUrl = arguments?.get("baseUrl") as? String
                // A blank or absent deviceId keeps the value already set by Config.initDeviceId.
                deviceId?.let {
                    if (it.isNotBlank()) {
                        Config.deviceId = it
                    }
                }
                // Config.reset runs only when a custom base URL is supplied, and only after
                // BASE_URL has been assigned.
                if (baseUrl.isNullOrBlank()) {
                    Config.BASE_URL = "http://msgbox.example/"
                } else {
                    Config.BASE_URL = baseUrl
                    Config.reset()
                }
                // Any exception thrown during SDK or engine initialization is reported as
                // success(false), not as a channel error.
                try {
                    XsPush.getInstance()
                        .init(context!!, pushAppId, appVersion, xiaoMiAppId, xiaoMiAppKey)
                    // The stored client id is read under a flutter.-prefixed key; if nothing is
                    // stored, an empty string is passed on.
                    val clientId = PreferenceUtils.getString("flutter.key_push_client_id") ?: ""
                    UserConnectEngine.init(context!!, clientId)
                    result.success(true)
                } catch (e: Exception) {
                    result.success(false)
                }

            }
            "bindUser" -> {
                val arguments = call.arguments as Map<String, Any?>?
                if (!XsPush.getInstance().hasInit()) {
                    LogUtil.e("you must call 'initPushSDK' before 'bindUser'")
                    result.error(
                        "",
                        "you must call 'initPushSDK' before 'bindUser'",
                        ""
                    )
                    return
                }
                // Null values go straight to bindUser with no fallback, unlike unbindUser below.
                val userId = arguments?.get("userId") as? String
                val bizType = arguments?.get("bizType") as? String
                val token = arguments?.get("token") as? String
                UserConnectEngine.bindUser(userId, bizType, token)
                result.success(true)
            }
            "unbindUser" -> {
                val arguments = call.arguments as Map<String, Any?>?
                if (!XsPush.getInstance().hasInit()) {
                    LogUtil.e("you must call 'initPushSDK' before 'unbindUser'")
                    result.error(
                        "",
                        "you must call 'initPushSDK' before 'unbindUser'",
                        ""
                    )
                    return
                }
                val userId = arguments?.get("userId") as? String
                val bizType = arguments?.get("bizType") as? String
                val token = arguments?.get("token") as? String
                // Each field falls back on its own to the value in Config.AppInfo. For example,
                // passing only userId sends that userId together with the stored bizType and
                // token.
                UserConnectEngine.unbindUser(
                    userId ?: Config.AppInfo.userId,
                    bizType ?: Config.AppInfo.bizType,
                    token ?: Config.AppInfo.token
                )
                // Clearing the stored client id means the next initPushSDK hands UserConnectEngine
                // an empty id.
                PreferenceUtils.putStringImmediately("flutter.key_push_client_id", "")
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Sets a badge count through a launcher content provider by calling its "change_badge" method
     * with a bundle that holds a fixed package, a fixed activity class and the count.
     */
    private fun setBadgeForHW(badgeNum: Int) {
        val bundle = Bundle()
        bundle.putString("package", "com.ixmeto.push")
        bundle.putString(
            "class",
            "com.ixmeto.xs_push_plugin_example.MainActivity"
        )
        bundle.putInt("badgenumber", badgeNum) // 要设置的未读数
        context!!.contentResolver.call(
            Uri.parse("content://com.huawei.android.launcher.settings/badge/"),
            "change_badge",
            null,
            bundle
        )
    }
}
