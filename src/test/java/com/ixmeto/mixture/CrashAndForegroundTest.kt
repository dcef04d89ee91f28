package com.ixmeto.mixture

import android.app.Activity
import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.ixmeto.mixture.comm.ForegroundCallbacks
import com.ixmeto.mixture.crash.CrashCollectHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import java.security.Permission
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CrashAndForegroundTest {

  /** J6: an uncaught exception is logged with the device info, then the app exits. */
  @Test
  fun crashIsCollectedThenTheAppExits() {
    val previous = Thread.getDefaultUncaughtExceptionHandler()
    CrashCollectHandler.instance.init(ApplicationProvider.getApplicationContext())
    assertSame(CrashCollectHandler.instance, Thread.getDefaultUncaughtExceptionHandler())
    var exitStatus: Int? = null
    System.setSecurityManager(object : SecurityManager() {
      override fun checkPermission(perm: Permission) {}
      override fun checkExit(status: Int) {
        exitStatus = status
        throw SecurityException("exit")
      }
    })
    try {
      Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
    } catch (e: SecurityException) {
    } finally {
      System.setSecurityManager(null)
      Thread.setDefaultUncaughtExceptionHandler(previous)
    }
    assertEquals(0, exitStatus)
    val logs = ShadowLog.getLogsForTag("crashTag").map { it.msg }
    assertTrue(logs.any { it.contains("IllegalStateException: boom") })
    assertTrue(logs.any { it.contains("versionName=") && it.contains("MODEL=") })
  }

  /** J7 rule: a pause followed by a resume within the delay (a page switch) is not "background". */
  @Test
  fun backgroundIsReportedOnlyAfterTheDebounceDelay() {
    val events = mutableListOf<String>()
    val callbacks = ForegroundCallbacks()
    callbacks.addListener(object : ForegroundCallbacks.Listener {
      override fun onBecameForeground() { events += "foreground" }
      override fun onBecameBackground() { events += "background" }
    })
    ApplicationProvider.getApplicationContext<Application>().registerActivityLifecycleCallbacks(callbacks)
    val first = Robolectric.buildActivity(Activity::class.java).setup()
    assertEquals(listOf("foreground"), events)

    first.pause()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ForegroundCallbacks.CHECK_DELAY / 2))
    Robolectric.buildActivity(Activity::class.java).setup()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    assertEquals(listOf("foreground"), events)
    assertTrue(callbacks.isForeground)

    Robolectric.buildActivity(Activity::class.java).setup().pause()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ForegroundCallbacks.CHECK_DELAY + 1))
    assertEquals(listOf("foreground", "background"), events)
  }
}
