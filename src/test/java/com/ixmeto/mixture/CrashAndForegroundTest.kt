/*
 * Checks two things the application sets up at creation: the crash handler and the foreground
 * tracking that starts and stops the offline-update timer. The crash test blocks System.exit with
 * a security manager so it can read the exit status and then the logs. The foreground tests run
 * plain activities through their lifecycle and move the main looper's clock past
 * ForegroundCallbacks.CHECK_DELAY, because becoming background is reported only after that delay.
 * startVersionServer stores the local service as updateUrl, so the online-debug check's request
 * can be read from versions.requests.
 */
package com.ixmeto.mixture

import android.app.Activity
import android.app.Application
import android.os.Looper
import com.ixmeto.mixture.comm.ForegroundCallbacks
import com.ixmeto.mixture.crash.CrashCollectHandler
import com.talderex.lib_offline_res_match.core.util.UpdateTrigger
import localserver.VersionServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowLog
import java.security.Permission
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class CrashAndForegroundTest {
  private lateinit var app: Application
  private lateinit var versions: VersionServer

  @Before
  fun setUp() {
    app = startApp()
    versions = startVersionServer()
  }

  @After
  fun tearDown() {
    stopApp()
    versions.stop()
  }

  /**
   * Moves the looper clock forward by ms and runs every task due by then, so the debounce delay
   * passes without real waiting.
   */
  private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  /** J6: the crash handler the app installed logs an uncaught exception with the device info, then the app exits. */
  @Test
  fun crashIsCollectedThenTheAppExits() {
    assertSame(app, CrashCollectHandler.instance.mContext)
    var exitStatus: Int? = null
    // checkPermission allows everything, so only exit is blocked. checkExit records the status and
    // throws, which unwinds the handler's exit back into the test instead of ending the JVM.
    System.setSecurityManager(object : SecurityManager() {
      override fun checkPermission(perm: Permission) {}
      override fun checkExit(status: Int) {
        exitStatus = status
        throw SecurityException("exit")
      }
    })
    try {
      // Calls the handler directly on this thread. The SecurityException from checkExit is the
      // expected way out and is swallowed.
      CrashCollectHandler.instance.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
    } catch (e: SecurityException) {
    } finally {
      // Cleared in finally, so later tests run without the manager even when the handler throws
      // something else.
      System.setSecurityManager(null)
    }
    assertEquals(0, exitStatus)
    val logs = ShadowLog.getLogsForTag("crashTag").map { it.msg }
    assertTrue(logs.any { it.contains("IllegalStateException: boom") })
    assertTrue(logs.any { it.contains("versionName=1.0.0") && it.contains("MODEL=") })
  }

  /** J7: in the foreground the offline-update timer runs and the online-debug check asks the version service. */
  @Test
  fun foregroundStartsTheTimerAndTheDebugCheckBackgroundStopsTheTimer() {
    val timerRunning = UpdateTrigger::class.java.getDeclaredField("timerRunning").apply { isAccessible = true }
    Dart.call("loginNotify", mapOf("token" to "t1", "uid" to "u1"))
    val activity = Robolectric.buildActivity(Activity::class.java).setup()
    assertTrue(timerRunning.getBoolean(UpdateTrigger))
    // The request is sent off the main thread, so this waits up to 100 × 20 ms for it. single()
    // then requires exactly one request.
    repeat(100) { if (versions.requests.isEmpty()) Thread.sleep(20) }
    assertTrue(versions.requests.single().contains("\"userUid\":\"u1\""))

    activity.pause()
    // One millisecond past the delay, so the delayed background check has run.
    idleFor(ForegroundCallbacks.CHECK_DELAY + 1)
    assertFalse(timerRunning.getBoolean(UpdateTrigger))
  }

  /** J7 rule: a pause followed by a resume within the delay (a page switch) is not "background". */
  @Test
  fun backgroundIsReportedOnlyAfterTheDebounceDelay() {
    val events = mutableListOf<String>()
    // A separate instance with its own listener, so only its own events are counted.
    val callbacks = ForegroundCallbacks()
    callbacks.addListener(object : ForegroundCallbacks.Listener {
      override fun onBecameForeground() { events += "foreground" }
      override fun onBecameBackground() { events += "background" }
    })
    app.registerActivityLifecycleCallbacks(callbacks)
    val first = Robolectric.buildActivity(Activity::class.java).setup()
    assertEquals(listOf("foreground"), events)

    first.pause()
    idleFor(ForegroundCallbacks.CHECK_DELAY / 2)
    // A second activity resumes within half the delay after the pause. The extra second then shows
    // that neither a background event nor a second foreground event follows.
    Robolectric.buildActivity(Activity::class.java).setup()
    idleFor(1000)
    assertEquals(listOf("foreground"), events)
    assertTrue(callbacks.isForeground)

    // This activity's pause has no resume after it, so once the delay passes it is reported as
    // background, exactly once.
    Robolectric.buildActivity(Activity::class.java).setup().pause()
    idleFor(ForegroundCallbacks.CHECK_DELAY + 1)
    assertEquals(listOf("foreground", "background"), events)
  }
}
