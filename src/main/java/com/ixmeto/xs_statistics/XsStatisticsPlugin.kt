/*
 * Connects the Flutter method channel "xs_statistics" to the MobclickAgent and UMConfigure
 * analytics SDK. When attached, it saves the application context and registers itself as the
 * channel handler. It then checks by reflection that MobclickAgent declares onEventObject and
 * records the outcome in versionMatch, and sets the SDK wrapper type. onMethodCall picks a private
 * helper by method name and passes the call's positional argument list to it. Each helper casts
 * its arguments and calls the SDK with the saved context.
 */
package com.ixmeto.xs_statistics

import android.content.Context
import android.os.Build
import android.util.Log
import androidx.annotation.NonNull
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import com.umeng.commonsdk.statistics.common.DeviceConfig
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import org.json.JSONObject

/** XsStatisticsPlugin */
class XsStatisticsPlugin: FlutterPlugin, MethodCallHandler {

  /**
   * Assigned only in onAttachedToEngine, so calling onDetachedFromEngine before an attach throws
   * because the property is still uninitialized.
   */
  private lateinit var channel : MethodChannel

  /**
   * Stays null until onAttachedToEngine runs, and every helper hands it to the SDK exactly as it
   * is.
   */
  private var mContext: Context? = null

  private fun getContext(): Context? {
    return this.mContext;
  }

  /**
   * Set to true only when the reflection scan finds onEventObject. When it stays false,
   * onMethodCall logs a warning but still dispatches the call.
   */
  private var versionMatch = false;

  /**
   * Replies with a JSON string. With no context the reply is "{}". If the device ID lookup throws,
   * neither key is written. If only the MAC lookup throws, device_id is kept.
   */
  private fun getTestDeviceInfo(result: Result) {
    val context = getContext()
    val json = JSONObject();
    if (context != null) {
      try {
        json.put("device_id", DeviceConfig.getDeviceIdForGeneral(context));
        json.put("mac", DeviceConfig.getMac(context));
      } catch (err: Exception) {

      }
    }
    return result.success(json.toString());
  }

  /**
   * Reads the app key from index 0 and the channel from index 2; index 1 is never read. A list
   * shorter than three entries or a value that is not a string throws here, and onMethodCall's
   * catch block handles it.
   */
  private fun init(arguments: List<*>, result: Result) {
    val appKey = arguments[0] as String?;
    val channel = arguments[2] as String?;
    UMConfigure.init(getContext(), appKey, channel, UMConfigure.DEVICE_TYPE_PHONE, null);
    Log.i("UMLog", "init:${appKey}@${channel}")
    return result.success(true);
  }

  /**
   * Index 0 must be a non-null string. Index 1 is an optional map whose cast is unchecked, so its
   * values are not confirmed to be strings. For example, ["buy", {"item":"a"}] sends the map,
   * while ["buy"] sends null.
   */
  private fun onEvent(arguments: List<*>) {
    var hashMap: Map<String, String>? = null;
    val eventName = arguments[0] as String;
    if (arguments.size > 1) {
      hashMap = (arguments[1] as Map<String, String>?);
    }
    MobclickAgent.onEventObject(getContext(), eventName, hashMap);
    if (hashMap != null) {
      Log.i("UMLog", "onEventObject:${eventName}(${hashMap})")
    } else {
      Log.i("UMLog", "onEventObject:${eventName}")
    }
  }

  private fun reportError(arguments: List<*>) {
    val error = arguments[0] as String;
    MobclickAgent.reportError(getContext(), error);
    Log.i("UMLog", "reportError:${error}")
  }

  private fun onKillProcess() {
    MobclickAgent.onKillProcess(getContext());
    Log.i("UMLog", "onKillProcess");
  }

  /**
   * The page start and end helpers pass only the view name, with no context.
   */
  private fun onPageStart(arguments: List<*>) {
    val viewName = arguments[0] as String;
    MobclickAgent.onPageStart(viewName);
    Log.i("UMLog", "onPageStart:${viewName}");
  }

  private fun onPageEnd(arguments: List<*>) {
    val viewName = arguments[0] as String;
    MobclickAgent.onPageEnd(viewName);
    Log.i("UMLog", "onPageEnd:${viewName}");
  }

  /**
   * Uses the same argument layout as init: the app key at index 0 and the channel at index 2.
   */
  private fun preInit(arguments: List<*>, result: Result) {
    val appKey = arguments[0] as String?;
    val channel = arguments[2] as String?;
    val context = getContext();
    Log.i("UMLog", "context = ${mContext}initCommon:${appKey}@${channel}")
    UMConfigure.preInit(context, appKey, channel);
    return result.success(true);
  }

  private fun setPageCollectionModeAuto() {
    MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
    Log.i("UMLog", "setPageCollectionModeAuto");
  }

  private fun setPageCollectionModeManual() {
    MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.MANUAL);
    Log.i("UMLog", "setPageCollectionModeManual");
  }

  private fun onProfileSignIn(arguments: List<*>) {
    val accountId = arguments[0] as String;
    MobclickAgent.onProfileSignIn(accountId);
    Log.i("UMLog", "onProfileSignIn:${accountId}");
  }

  private fun onProfileSignOff() {
    MobclickAgent.onProfileSignOff();
    Log.i("UMLog", "onProfileSignOff");
  }

  /**
   * The context has to be saved here before any channel call can reach a helper.
   */
  override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "xs_statistics")
    channel.setMethodCallHandler(this);
    mContext = flutterPluginBinding.applicationContext;
    try {
      // The loop stops at the first method named onEventObject. If the class is missing, the
      // exception makes this method return early, which skips setWraperType and leaves
      // versionMatch false.
      val mobclickAgentClass = Class.forName("com.umeng.analytics.MobclickAgent");
      val methods = mobclickAgentClass.declaredMethods;
      for (method in methods) {
        Log.e("UMLog", "Reflect:$method");
        if (method.name.equals("onEventObject")) {
          versionMatch = true;
          break;
        }
      }
      if (!versionMatch) {
        Log.e("UMLog", "安卓SDK版本过低，建议升级至8以上");
      } else {
        Log.e("UMLog", "安卓依赖版本检查成功");
      }
    } catch (e: Exception) {
      e.printStackTrace();
      Log.e("UMLog", "SDK版本过低，请升级至8以上$e");
      return;
    }

    try{
      val umConfigureClass = Class.forName("com.umeng.commonsdk.UMConfigure");
      // The target method is looked up as a declared method, so it is made accessible first. It is
      // then invoked with a null receiver, which treats it as static. Any failure is only logged.
      val method = umConfigureClass.getDeclaredMethod("setWraperType", String::class.java, String::class.java);
      method.isAccessible = true;
      method.invoke(null, "flutter", "1.0");
      Log.i("UMLog", "setWraperType:flutter1.0 success");
    } catch (e: Exception) {
      e.printStackTrace();
      Log.e("UMLog", "setWraperType:flutter1.0$e");
    }
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    if (!versionMatch) {
      Log.e("UMLog", "onMethodCall:${call.method}:安卓SDK版本过低，请升级至8以上")
    }
    try {
      // When the arguments are null or not a list, they become an empty list. A helper that reads
      // index 0 then throws, and the catch block below logs it.
      val arguments = call.arguments as? List<*> ?: mutableListOf<Any>();
      when (call.method) {
        "getPlatformVersion" -> result.success("Android ${android.os.Build.VERSION.RELEASE}")
        "init" -> init(arguments, result);
        "onEvent" -> onEvent(arguments);
        "reportError" -> reportError(arguments);
        "onKillProcess" -> onKillProcess();
        "onPageStart" -> onPageStart(arguments);
        "onPageEnd" -> onPageEnd(arguments);
        "preInit" -> preInit(arguments, result);
        "setPageCollectionModeAuto" -> setPageCollectionModeAuto();
        "setPageCollectionModeManual" -> setPageCollectionModeManual();
        "onProfileSignIn" -> onProfileSignIn(arguments);
        "onProfileSignOff" -> onProfileSignOff();
        "getTestDeviceInfo" -> getTestDeviceInfo(result);
        else -> result.notImplemented();
      }
    } catch (e: Exception) {
      // Exceptions are logged under a different tag from the helpers and are not reported back
      // through result.
      e.printStackTrace();
      Log.e("Umeng", "Exception:${e.message}");
    }
  }

  override fun onDetachedFromEngine(@NonNull binding: FlutterPluginBinding) {
    // Only the handler is cleared, so mContext keeps its last value.
    channel.setMethodCallHandler(null)
  }
}
