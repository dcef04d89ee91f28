package com.ixmeto.mixture

import android.app.Application
import android.os.Looper
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.Utils
import com.braranor.web_container.commu.FlutterMethodHandler
import com.braranor.web_container.commu.JumpLinkHelper
import com.idlefish.flutterboost.FlutterBoost
import com.ixmeto.mixture.comm.AppApplication
import com.ixmeto.mixture.util.UserInfoHandler
import com.talderex.lib_offline_res_match.core.util.UpdateTrigger
import io.flutter.plugin.common.MethodChannel
import localserver.VersionServer
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as a fresh process would find it. Tests run with @LazyApplication(ON): before the
 * app is created the device gets an ANDROID_ID (AppApplication.onCreate's push config reads it).
 * The test runner keeps static state between tests of one class loader, so what a new process would
 * not have is dropped: stored preferences, the cached user, the link helper, the offline-update timer, the env-synced flag, earlier registrations;
 * utilcode is bound to this app (its file provider does that when a process starts), its activity
 * tracking starts empty.
 */
fun startApp(): Application {
  defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
  // the link helper with the jump types an earlier start registered, and the offline-update timer an
  // earlier start left running (on firing in a later test it would run on that test's crash handler)
  JumpLinkHelper::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
  UpdateTrigger.stopTimer()
  Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60789")
  val app = ApplicationProvider.getApplicationContext<Application>()
  Utils.init(app)
  // utilcode's activity tracking (top activity, foreground count) as a new process has it
  val lifecycle = Class.forName("com.blankj.utilcode.util.UtilsActivityLifecycleImpl")
  val tracker = lifecycle.getDeclaredField("INSTANCE").apply { isAccessible = true }.get(null)
  (lifecycle.getDeclaredField("mActivityList").apply { isAccessible = true }.get(tracker) as MutableList<*>).clear()
  listOf("mForegroundCount", "mConfigCount").forEach { lifecycle.getDeclaredField(it).apply { isAccessible = true }.setInt(tracker, 0) }
  lifecycle.getDeclaredField("mIsBackground").apply { isAccessible = true }.setBoolean(tracker, false)
  listOf("", "BaseUrl", "Sp_UserInfo", "newVersion").forEach { SPUtils.getInstance(it).clear() }
  UserInfoHandler.set()
  AppApplication.ifFlutterEnvParamSynced = false
  Dart.keepLatestRegistrations()
  return app
}

private var defaultHandler: Thread.UncaughtExceptionHandler? = null

/** The version service on this machine, reached through the app's own setting (update and debug-mode checks). */
fun startVersionServer(): VersionServer =
  VersionServer.start().also { SPUtils.getInstance("BaseUrl").put("updateUrl", it.baseUrl()) }

/** After a test: the crash handler the app installed would end the JVM of the later tests on any stray exception. */
fun stopApp() = Thread.setDefaultUncaughtExceptionHandler(defaultHandler)

/** Plays the Dart side of the app's channel through the Flutter stand-in. */
object Dart {
  const val CHANNEL = "xs.flutter.io/duplex_communication"

  /** What Dart gets back: the first answer, as Flutter keeps only one. */
  class Reply {
    var answers = 0
    var value: Any? = null
    var error: String? = null
    var notImplemented = false
  }

  fun call(method: String, args: Any? = null): Reply {
    val reply = Reply()
    FlutterBoost.instance().engineProvider().dartExecutor.deliverFromDart(CHANNEL, method, args,
      object : MethodChannel.Result {
        override fun success(result: Any?) { if (reply.answers++ == 0) reply.value = result }
        override fun error(code: String, message: String?, details: Any?) { if (reply.answers++ == 0) reply.error = message ?: code }
        override fun notImplemented() { if (reply.answers++ == 0) reply.notImplemented = true }
      })
    shadowOf(Looper.getMainLooper()).idle()
    return reply
  }

  /** Answers the native→Dart calls on the app's channel. */
  fun answer(handler: (method: String, args: Any?) -> Any?) =
    FlutterBoost.instance().engineProvider().dartExecutor.setDartHandler(CHANNEL) { call, result ->
      result.success(handler(call.method, call.arguments))
    }

  /**
   * One process starts AppApplication once; the test runner starts it once per test in the same
   * class loader, so the actions registered by earlier starts are dropped (the last one of each name stays).
   */
  fun keepLatestRegistrations() {
    val field = FlutterMethodHandler::class.java.getDeclaredField("invokers").apply { isAccessible = true }
    @Suppress("UNCHECKED_CAST")
    val invokers = field.get(FlutterMethodHandler) as MutableList<FlutterMethodHandler.NativeInvoker>
    val latest = invokers.filterIndexed { i, inv -> invokers.drop(i + 1).none { it.method == inv.method } }
    invokers.clear()
    invokers.addAll(latest)
  }
}
