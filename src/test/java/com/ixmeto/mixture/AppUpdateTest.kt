/*
 * Drives the app update path from start to finish. Each test starts the app through startApp, a
 * local version service that reports 1.2.0 as a forced update, and a small HTTP server that serves
 * a fixed apk. Tests call the app's channel the way Dart would, then use waitFor to poll the main
 * looper until a started service, a stored record or a started activity shows up, because the
 * lookup and the download finish off the main thread. The "newVersion" preferences map a version
 * name to the path of its apk. Tests read what the download writes there, and also write records
 * themselves to choose which branch runs.
 */
package com.ixmeto.mixture

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.blankj.utilcode.util.SPUtils
import com.ixmeto.container.R
import com.ixmeto.mixture.comm.AppApplication
import com.ixmeto.mixture.service.UpdateService
import com.ixmeto.mixture.ui.activity.MainActivity
import com.ixmeto.mixture.version.AppVersionCheckUtil
import com.sun.net.httpserver.HttpServer
import localserver.VersionServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.InetSocketAddress

/** J5: app update — the Flutter and on-start checks against the local version service, the download service, the local record. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class AppUpdateTest {
  private lateinit var app: Application
  private lateinit var versions: VersionServer
  private lateinit var files: HttpServer
  /**
   * Bytes count up and wrap, so 4096 of them repeat the 256 possible values. The byte-for-byte
   * check of the saved file therefore catches a truncated or altered download.
   */
  private val apk = ByteArray(4096) { it.toByte() }

  @Before
  fun setUp() {
    app = startApp()
    versions = VersionServer.start()
    // Port 0 lets the system pick a free port. Every URL reads the real port back from
    // files.address.port.
    files = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
      // The length goes out in the headers first. Closing the body through use ends the exchange.
      createContext("/app.apk") { ex -> ex.sendResponseHeaders(200, apk.size.toLong()); ex.responseBody.use { it.write(apk) } }
      start()
    }
    // The forced flag is what onStartCheckShowsTheUpdateDialog checks as a dialog with no left
    // button that cannot be cancelled. downloadPath sends both the service download and the
    // browser intent to the local file server.
    versions.setVersion(app.packageName, """{"version":"1.2.0","changeLog":"修复若干问题","forceUpdate":true,
      "downloadPath":"http://127.0.0.1:${files.address.port}/app.apk"}""")
  }

  @After
  fun tearDown() {
    stopApp()
    versions.stop()
    files.stop(0)
  }

  /**
   * Runs every task already queued on the main looper, without moving the clock.
   */
  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /**
   * Polls up to 200 times, 25 ms apart. Each round first drains the main looper so that work
   * posted from background threads runs, then returns the first non-null result. Null means "not
   * yet", so a lambda that may produce an empty value has to turn it into null.
   */
  private fun <T> waitFor(what: () -> T?): T {
    // The return inside repeat leaves waitFor itself, which works because repeat is inline.
    repeat(200) { idle(); what()?.let { return it }; Thread.sleep(25) }
    throw AssertionError("timed out")
  }

  @Test
  fun checkNewVersionDownloadsTheApkInTheServiceAndInstallsIt() {
    Dart.call("loginNotify", mapOf("token" to "t1", "refresh_token" to "r1"))
    // The service address is passed as an argument. This setUp starts the service directly, so no
    // updateUrl is stored.
    Dart.call("checkNewVersion", mapOf("url" to versions.baseUrl()))
    // Null until the check's response has been handled and the service start is recorded.
    val start = waitFor { shadowOf(app).nextStartedService }
    assertEquals(UpdateService::class.java.name, start.component!!.className)
    assertEquals("1.2.0", start.getStringExtra("versionName"))

    // Robolectric records the start but does not run the service. Building it from the captured
    // intent and calling startCommand runs the real download.
    Robolectric.buildService(UpdateService::class.java, start).create().startCommand(0, 1)
    // getString returns "" while the version has no record. ifEmpty turns that into null, so
    // polling continues until the download has stored its path.
    val path = waitFor { SPUtils.getInstance("newVersion").getString("1.2.0").ifEmpty { null } }
    assertTrue(File(path).readBytes().contentEquals(apk))
    val install = waitFor { shadowOf(app).nextStartedActivity }
    assertEquals(Intent.ACTION_VIEW, install.action)
    assertEquals("application/vnd.android.package-archive", install.type)
  }

  /** A download that ends while the app is in the background: the notification's tap installs from the main screen. */
  @Test
  fun aDownloadFinishedInTheBackgroundInstallsFromTheNotification() {
    // A plain activity taken through setup, pause and stop leaves the app with no activity in the
    // foreground when the download ends.
    Robolectric.buildActivity(Activity::class.java).setup().pause().stop()
    // Starts the service directly with versionName, downloadUrl and savePath, without going
    // through Dart.
    val start = Intent(app, UpdateService::class.java).putExtra("versionName", "1.2.0")
      .putExtra("downloadUrl", "http://127.0.0.1:${files.address.port}/app.apk").putExtra("savePath", AppApplication.savePath)
    Robolectric.buildService(UpdateService::class.java, start).create().startCommand(0, 1)
    // Polls for notification id 0 until its text reports a finished download.
    val notification = waitFor { shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(0) }
    assertEquals("下载成功,点击安装应用", shadowOf(notification).contentText)

    // savedIntent is the intent wrapped in the notification's PendingIntent. It opens
    // MainActivity, not the installer.
    val tap = shadowOf(notification.contentIntent).savedIntent
    assertEquals(MainActivity::class.java.name, tap.component!!.className)
    Dart.call("loginNotify", mapOf("token" to "t1", "refresh_token" to "r1"))
    val main = Robolectric.buildActivity(MainActivity::class.java).setup()
    // Delivered as a new intent to a MainActivity that is already created. waitFor skips started
    // activities other than ACTION_VIEW, because the main screen may start others.
    main.newIntent(tap)
    val install = waitFor { shadowOf(app).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW } }
    assertEquals("application/vnd.android.package-archive", install.type)
  }

  @Test
  fun checkNewVersionFromLocalAnswersTheNewestRecordedVersion() {
    // startApp cleared this store, so the test starts with no records.
    val record = SPUtils.getInstance("newVersion")
    record.put("0.9.0", "/a.apk")
    // 0.9.0 is older than the installed 1.0.0. Dart then gets no answer at all (answers stays 0),
    // rather than a null success.
    assertEquals(0, Dart.call("checkNewVersionFromLocal").answers)
    record.put("1.10.0", "/b.apk")
    record.put("1.2.0", "/c.apk")
    // Versions compare segment by segment, so 10 > 2 and 1.10.0 wins. A plain string comparison
    // would pick 1.2.0.
    assertEquals("1.10.0", Dart.call("checkNewVersionFromLocal").value)
  }

  @Test
  fun startDownloadLatestAppInstallsARecordedApkOrStartsTheService() {
    // With no record for 1.2.0 the call starts UpdateService. The start is already recorded when
    // Dart.call returns, so no polling is needed.
    Dart.call("startDownloadLatestApp", mapOf("downloadUrl" to "http://127.0.0.1:${files.address.port}/app.apk", "version" to "1.2.0"))
    assertEquals(UpdateService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

    // Once a record points at an existing file, the same call installs that file. The "unused" URL
    // is never fetched on this branch.
    val file = File(app.filesDir, "app_1.2.0.apk").apply { writeBytes(apk) }
    SPUtils.getInstance("newVersion").put("1.2.0", file.path)
    Dart.call("startDownloadLatestApp", mapOf("downloadUrl" to "unused", "version" to "1.2.0"))
    assertEquals(Intent.ACTION_VIEW, waitFor { shadowOf(app).nextStartedActivity }.action)
  }

  /** The once-per-start check after login: not on wifi, so the dialog offers the browser; a forced update cannot be dismissed. */
  @Test
  fun onStartCheckShowsTheUpdateDialog() {
    Dart.call("loginNotify", mapOf("token" to "t1", "refresh_token" to "r1"))
    // Stores updateUrl, which points at the local service; the check run when the main screen
    // starts uses it.
    Dart.call("syncBaseURL", mapOf("env" to 2, "webpage" to "http://127.0.0.1:9/web", "updateUrl" to versions.baseUrl()))
    Robolectric.buildActivity(MainActivity::class.java).setup()
    // v_divider picks out the update dialog from any other dialog shown at start.
    val dialog = waitFor { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it.findViewById<View>(R.id.v_divider) != null } }
    assertEquals("修复若干问题", dialog.findViewById<TextView>(R.id.tv_change_log).text.toString())
    assertEquals(View.GONE, dialog.findViewById<View>(R.id.tv_left).visibility)
    assertFalse(shadowOf(dialog).isCancelable)

    dialog.findViewById<View>(R.id.tv_right).performClick()
    val browser = shadowOf(app).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, browser.action)
    assertEquals("http://127.0.0.1:${files.address.port}/app.apk", browser.dataString)
    // After the tap the dialog is still showing, so a forced update keeps covering the screen.
    assertTrue(dialog.isShowing)
  }

  /** The rule the checks rest on: versions compare segment by segment. */
  @Test
  fun versionComparison() {
    assertTrue(AppVersionCheckUtil.compareVersion("1.10.0", "1.9.9") > 0)
    assertEquals(0, AppVersionCheckUtil.compareVersion("1.2.0", "1.2.0"))
    assertTrue(AppVersionCheckUtil.compareVersion("0.9.9", "1.0.0") < 0)
    assertTrue(AppVersionCheckUtil.compareVersionWithLocal("1.0.1"))
    assertFalse(AppVersionCheckUtil.compareVersionWithLocal("1.0.0"))
    // The "-debug" suffix is ignored when comparing.
    assertEquals(0, AppVersionCheckUtil.compareVersion("1.2.0-debug", "1.2.0"))
  }

  /** An apk recorded for the version but deleted since is downloaded again, from Dart's start and from the check. */
  @Test
  fun aRecordedApkThatIsGoneIsDownloadedAgain() {
    // The record points at a file that was never written.
    SPUtils.getInstance("newVersion").put("1.2.0", File(app.filesDir, "gone.apk").path)
    Dart.call("startDownloadLatestApp", mapOf("downloadUrl" to "http://127.0.0.1:${files.address.port}/app.apk", "version" to "1.2.0"))
    assertEquals(UpdateService::class.java.name, shadowOf(app).nextStartedService?.component?.className)
    Dart.call("loginNotify", mapOf("token" to "t1", "refresh_token" to "r1"))
    Dart.call("checkNewVersion", mapOf("url" to versions.baseUrl()))
    // The check also starts a download for the missing file instead of an install.
    assertEquals("1.2.0", waitFor { shadowOf(app).nextStartedService }.getStringExtra("versionName"))
  }
}
