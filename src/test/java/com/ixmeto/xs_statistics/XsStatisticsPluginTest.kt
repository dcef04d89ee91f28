/*
 * Drives the xs_statistics method channel of a real FlutterEngine under Robolectric by delivering
 * each message as if Dart had sent it. Each test then checks either the reply captured in a Reply
 * or the UMLog lines the plug-in writes. setUp builds a fresh engine before every test, and call
 * relies on that engine. The event, page and profile methods send no reply at all, so their Reply
 * keeps kind "none" and only the log shows that they ran.
 */
package com.ixmeto.xs_statistics

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.umeng.commonsdk.UMConfigure
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

// Umeng's classes carry no stack map frames (Java 7, not preverified): instrumenting them lets the JVM load them.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class XsStatisticsPluginTest {

  private lateinit var engine: FlutterEngine

  /**
   * Remembers which of the three result callbacks fired last and what came with it. "none" means
   * nothing answered, and an error keeps only its message.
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
    engine = FlutterEngine(ApplicationProvider.getApplicationContext<Application>())
  }

  /**
   * The Reply is read as soon as deliverFromDart returns, so these checks rely on the handler
   * answering synchronously on the calling thread.
   */
  private fun call(method: String, args: Any? = null) =
    Reply().also { engine.dartExecutor.deliverFromDart("xs_statistics", method, args, it) }

  /** What the plug-in logged after each Umeng call returned. */
  private fun umLog() = ShadowLog.getLogsForTag("UMLog").map { it.msg }

  @Test
  fun platformVersionAndUnknownMethod() {
    assertTrue((call("getPlatformVersion").value as String).startsWith("Android "))
    assertEquals("notImplemented", call("noSuchMethod").kind)
  }

  @Test
  fun preInitAndInitHandTheAppKeyToUmeng() {
    // The arguments are positional: app key, a null slot, then channel. The Umeng static fields
    // read below must hold the key and channel afterwards.
    assertEquals(true, call("preInit", listOf("key-1", null, "channel-1")).value)
    assertEquals(true, call("init", listOf("key-1", null, "channel-1")).value)
    assertEquals("key-1", UMConfigure.sAppkey)
    assertEquals("channel-1", UMConfigure.sChannel)
  }

  @Test
  fun eventsAreRecordedWithoutReply() {
    val replies = listOf(call("onEvent", listOf("login", mapOf("from" to "home"))),
      call("reportError", listOf("boom")), call("onKillProcess"))
    // All three calls must leave their Reply untouched, which proves that none of them answered.
    assertEquals(listOf("none", "none", "none"), replies.map { it.kind })
    // containsAll checks only that these entries are present, not their order or what else was
    // logged.
    assertTrue(umLog().containsAll(listOf("onEventObject:login({from=home})", "reportError:boom", "onKillProcess")))
  }

  @Test
  fun pagesAreRecordedWithoutReply() {
    call("setPageCollectionModeManual")
    call("onPageStart", listOf("home"))
    call("onPageEnd", listOf("home"))
    call("setPageCollectionModeAuto")
    assertTrue(umLog().containsAll(listOf("setPageCollectionModeManual", "onPageStart:home", "onPageEnd:home",
      "setPageCollectionModeAuto")))
  }

  @Test
  fun profileSignInAndOff() {
    call("onProfileSignIn", listOf("account-1"))
    call("onProfileSignOff")
    assertTrue(umLog().containsAll(listOf("onProfileSignIn:account-1", "onProfileSignOff")))
  }

  @Test
  fun testDeviceInfoIsJson() {
    // The reply must be a String that parses as a JSON object, or JSONObject throws and the test
    // fails.
    val info = JSONObject(call("getTestDeviceInfo").value as String)
    assertTrue(info.has("device_id"))
  }
}
