package com.ixmeto.mixture.comm

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.blankj.utilcode.util.SPUtils
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FlutterChannelStandInTest {
  @Test
  fun fetchBaseUrlDeliveredAsDartWouldIsAnswered() {
    SPUtils.getInstance("BaseUrl").put("api", "http://127.0.0.1:9/api")
    val engine = FlutterEngine(ApplicationProvider.getApplicationContext())
    MethodChannel(engine.dartExecutor, "xs.flutter.io/duplex_communication")
      .setMethodCallHandler { call, result -> BaseUrlChannelHandler(emptyMap(), result) }
    var reply: Any? = null
    engine.dartExecutor.deliverFromDart("xs.flutter.io/duplex_communication", "fetchBaseURL", null,
      object : MethodChannel.Result {
        override fun success(result: Any?) { reply = result }
        override fun error(code: String, message: String?, details: Any?) = throw AssertionError(message)
        override fun notImplemented() = throw AssertionError("not implemented")
      })
    assertEquals(mapOf("api" to "http://127.0.0.1:9/api", "webpage" to "", "env" to 2), reply)
  }
}
