/*
 * Tests the push plugin on its own, under a plain Application. Each test builds a FlutterEngine
 * and calls the plugin on "xs_push_plugin" with deliverFromDart. What the plugin sends back to
 * Dart on "xs_push_plugin_android" is stored in dart under the method name. A local
 * PushReportServer receives the plugin's reports: initPushSDK registers the device, bindUser and
 * unbindUser change its binding, and clicks and receipts arrive as events. await waits for a total
 * request count on that server, then drains the main looper. Getui callbacks are played through
 * PushManager's deliver methods. A test must call initPush first wherever the plugin needs it.
 */
package com.ixmeto.xs_push_plugin

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.igexin.sdk.PushManager
import com.igexin.sdk.message.BindAliasCmdMessage
import com.igexin.sdk.message.GTNotificationMessage
import com.igexin.sdk.message.GTTransmitMessage
import com.ixmeto.xs_push_plugin.route.RouteActivity
import com.ixmeto.xs_webview_plugin.util.PreferenceUtils
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import localserver.PushReportServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * A plain Application, so the only code under test is the plugin reached through the engine.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class XsPushPluginTest {

  /**
   * Read when the test object is built, which happens before each test.
   */
  private val app: Application = ApplicationProvider.getApplicationContext()
  private lateinit var server: PushReportServer
  private lateinit var engine: FlutterEngine
  /**
   * Keeps only the latest arguments per method. A later call of the same method overwrites earlier
   * ones, which the second-click test relies on.
   */
  private val dart = mutableMapOf<String, Any?>()

  /**
   * Records the last answer. kind stays "none" if the plugin never answers.
   */
  private class Reply : MethodChannel.Result {
    var kind = "none"
    var value: Any? = null
    override fun success(result: Any?) { kind = "success"; value = result }
    override fun error(code: String, message: String?, details: Any?) { kind = "error"; value = message }
    override fun notImplemented() { kind = "notImplemented" }
  }

  @Before
  fun setUp() {
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "android-id-1")
    // XsPush is a process-wide singleton: each test starts before initPushSDK.
    XsPush::class.java.getDeclaredField("init").apply { isAccessible = true }.setBoolean(XsPush.instance, false)
    server = PushReportServer.start()
    engine = FlutterEngine(app)
    // This handler records the call and never answers it.
    engine.dartExecutor.setDartHandler("xs_push_plugin_android") { call: MethodCall, _ -> dart[call.method] = call.arguments }
  }

  @After
  fun tearDown() = server.close()

  /**
   * Answers are read as soon as this returns, so each reply checked directly is one the plugin
   * gave during delivery.
   */
  private fun call(method: String, args: Any? = null) =
    Reply().also { engine.dartExecutor.deliverFromDart("xs_push_plugin", method, args, it) }

  /**
   * baseUrl sends the plugin's reports to the local server.
   */
  private fun initPush(): Reply = call("initPushSDK", mapOf("pushAppId" to "app-1", "appVersion" to "1.0.0",
    "deviceId" to "device-1", "baseUrl" to server.baseUrl()))

  private fun await(requests: Int) {
    // The count is cumulative across the test: init makes 1, bind 2, unbind 3. It waits up to 5
    // seconds. The idle that follows runs callbacks the plugin posted to the main thread, such as
    // calls to Dart.
    assertTrue(server.awaitRequests(requests, 5000))
    shadowOf(Looper.getMainLooper()).idle()
  }

  @Test
  fun platformVersionAndSwitches() {
    assertTrue((call("getPlatformVersion").value as String).startsWith("Android "))
    assertEquals(true, call("setDebugLogger", mapOf("TAG" to "PUSH")).value)
    assertEquals(true, call("setHwBadgeNum", mapOf("badgeNum" to 3)).value)
    assertEquals(true, call("turnOffPush").value)
    // Turning push off is reflected at once in isPushTurnedOn, and turning it on again flips it
    // back.
    assertEquals(false, call("isPushTurnedOn").value)
    assertEquals(true, call("turnOnPush").value)
    assertEquals(true, call("isPushTurnedOn").value)
  }

  @Test
  fun initPushSdkRegistersTheDevice() {
    assertEquals(true, initPush().value)
    await(1)
    // The device is looked up by the deviceId passed to init.
    val device = server.device("device-1")
    assertEquals("app-1", device["pushAppId"])
    assertEquals("android", device["platform"])
    assertEquals("1.0.0", device["appVersion"])
  }

  @Test
  fun bindAndUnbindUser() {
    initPush()
    await(1)
    assertEquals(true, call("bindUser", mapOf("userId" to "u1", "bizType" to "staff", "token" to "t1")).value)
    await(2)
    assertEquals("staff", server.binding("device-1")["bizType"])
    // without arguments, unbind falls back to the bound user
    assertEquals(true, call("unbindUser").value)
    await(3)
    assertNull(server.binding("device-1"))
    // After unbind the stored client id is an empty string.
    assertEquals("", PreferenceUtils.getString("flutter.key_push_client_id"))
  }

  @Test
  fun bindBeforeInitIsRefused() {
    val reply = call("bindUser", mapOf("userId" to "u1", "bizType" to "staff", "token" to "t1"))
    // Refused with an error, not a false success.
    assertEquals("error", reply.kind)
    assertEquals("you must call 'initPushSDK' before 'bindUser'", reply.value)
  }

  @Test
  fun unknownMethodIsNotImplemented() {
    assertEquals("notImplemented", call("noSuchMethod").kind)
  }

  @Test
  fun generatedIntentUriOpensRouteActivityWhichTellsDart() {
    initPush()
    await(1)
    val uri = call("generateIntentUri", mapOf("pkg" to app.packageName, "msgId" to 42, "pushType" to 2,
      "payLoad" to "{\"page\":\"home\"}")).value as String
    // The URI is parsed as an intent: URI and launched into RouteActivity, which finishes during
    // create after passing the message on.
    val route = Robolectric.buildActivity(RouteActivity::class.java, Intent.parseUri(uri, Intent.URI_INTENT_SCHEME)).create()
    assertTrue(route.get().isFinishing)
    await(2)
    val clicked = dart["onNotificationMessageClicked"] as Map<*, *>
    // The Int msgId 42 reaches Dart as a Long, while pushType stays an Int. Note that the argument
    // key payLoad arrives as payload.
    assertEquals(42L, clicked["msgId"])
    assertEquals(2, clicked["pushType"])
    assertEquals("{\"page\":\"home\"}", clicked["payload"])
    val event = server.events().single()
    // The server gets exactly one click event, carrying the same msgId.
    assertEquals("mc", event["action"])
    assertEquals(42L, (event["msgId"] as Number).toLong())
  }

  @Test
  fun getuiEventsReachDart() {
    initPush()
    await(1)
    val push = PushManager.getInstance()
    push.deliverClientId(app, "cid-1")
    // The client id is reported to the server for this device, which makes the second request.
    await(2)
    assertEquals("cid-1", dart["onReceiveClientId"])
    assertEquals("cid-1", server.device("device-1")["clientId"])
    push.deliverOnlineState(app, true)
    push.deliverServicePid(app, 1234)
    push.deliverMessageData(app, GTTransmitMessage().apply { taskId = "task-1"; payload = "{\"msgId\":7}".toByteArray() })
    push.deliverNotificationArrived(app, GTNotificationMessage().apply { taskId = "task-2"; title = "通知" })
    push.deliverCommandResult(app, BindAliasCmdMessage().apply { sn = "1"; code = "0" })
    // The two receipts checked below bring the request count to 4.
    await(4)
    assertEquals(true, dart["onReceiveOnlineState"])
    assertEquals(1234, dart["onReceiveServicePid"])
    assertEquals("{\"msgId\":7}", (dart["onReceiveMessageData"] as Map<*, *>)["payload"])
    assertEquals("通知", (dart["onNotificationMessageArrived"] as Map<*, *>)["title"])
    assertEquals(10010, (dart["onReceiveCommandResult"] as Map<*, *>)["action"])
    val receipts = server.events().associateBy { it["taskId"] }
    // The message-data receipt takes msgId 7 from the JSON payload and has pushType 2. The arrived
    // notification's receipt has pushType 1.
    assertEquals(7L, (receipts["task-1"]!!["msgId"] as Number).toLong())
    assertEquals(2, (receipts["task-1"]!!["pushType"] as Number).toInt())
    assertEquals(1, (receipts["task-2"]!!["pushType"] as Number).toInt())
  }

  @Test
  fun getuiNotificationClickReachesDart() {
    initPush()
    await(1)
    PushManager.getInstance().deliverNotificationClicked(app, GTNotificationMessage().apply { taskId = "task-3"; title = "点击" })
    // The click starts an activity. That recorded intent is then built into RouteActivity.
    val started = shadowOf(app).nextStartedActivity
    Robolectric.buildActivity(RouteActivity::class.java, started).create()
    await(2)
    assertEquals("点击", (dart["onNotificationMessageClicked"] as Map<*, *>)["title"])
    assertEquals("mc", server.events().single()["action"])
  }

  /** A second click while the routing activity is still there comes as a new intent: its message is the one told. */
  @Test
  fun aSecondClickReachesDartWithItsOwnMessage() {
    initPush()
    await(1)
    // navigate starts the routing activity, and the recorded start intent is returned for the test
    // to deliver.
    fun click(task: String) = RouteActivity.navigate(app, GTNotificationMessage().apply { taskId = task; title = task })
      .let { shadowOf(app).nextStartedActivity }
    val route = Robolectric.buildActivity(RouteActivity::class.java, click("task-4")).create()
    await(2)
    // The second click reaches the same activity as a new intent. Dart's entry is overwritten with
    // its title, and the server has both events in click order.
    route.newIntent(click("task-5"))
    await(3)
    assertEquals("task-5", (dart["onNotificationMessageClicked"] as Map<*, *>)["title"])
    assertEquals(listOf("task-4", "task-5"), server.events().map { it["taskId"] })
  }
}
