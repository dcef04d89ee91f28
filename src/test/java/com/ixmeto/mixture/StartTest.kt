/*
 * Starts the app the way a launcher does and follows the first and later launches to login or the
 * main screen. setUp runs startApp before anything asks for the application, so the device state
 * it prepares is in place when AppApplication is created. The app's state is set by calling its
 * channel as Dart would: syncBaseURL for the environment, loginNotify for a token. The resulting
 * screens are checked through started intents, views, dialogs and the text Screen.show collects.
 * startApp clears the stored preferences, so each test begins as a first launch unless it writes
 * ume_app_first_launch_key itself.
 */
package com.ixmeto.mixture

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager2.widget.ViewPager2
import com.blankj.utilcode.util.SPUtils
import com.braranor.web_container.core.WebPageFragment
import com.braranor.web_container.page.NativeWebViewActivity
import com.braranor.web_container.page.PageConfig
import com.idlefish.flutterboost.containers.BoostFlutterActivity
import com.idlefish.flutterboost.containers.FlutterFragment
import com.ixmeto.container.R
import com.ixmeto.mixture.comm.AppApplication
import com.ixmeto.mixture.crash.CrashCollectHandler
import com.ixmeto.mixture.ui.activity.MainActivity
import com.ixmeto.mixture.ui.activity.SplashActivity
import localserver.VersionServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

/**
 * The program's start as the phone's launcher does it: Robolectric creates the manifest's
 * Application (AppApplication) and starts the launcher activity. Prints what the screen shows and
 * writes target/start-*.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartTest {
  /**
   * A getter rather than a stored value. A field initializer would fetch the application when the
   * test object is built, before setUp, which would create it before startApp has prepared the
   * device.
   */
  private val app: Application get() = ApplicationProvider.getApplicationContext()
  private lateinit var versions: VersionServer

  @Before
  fun setUp() {
    startApp()
    versions = startVersionServer()
  }

  @After
  fun tearDown() {
    stopApp()
    versions.stop()
  }

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /** What the launcher does: the MAIN/LAUNCHER activity of the package. */
  private fun launch(): ActivityController<Activity> {
    // Finds the MAIN/LAUNCHER activity from the manifest and loads it by name, the way a launcher
    // would.
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val clz = Class.forName(intent.component!!.className) as Class<Activity>
    // setup takes the activity up to resumed and visible. idle then runs what it posted during
    // start.
    return Robolectric.buildActivity(clz, intent).setup().also { idle() }
  }

  private fun pressBack(activity: Activity) {
    // Sends both the down and the up event, as a real key press does.
    activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
    activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    idle()
  }

  /**
   * The webpage base is what the main tabs build their URLs from (homepage and addRelease below).
   * updateUrl points at the local version service.
   */
  private fun syncEnv() = Dart.call("syncBaseURL", mapOf("env" to 2, "api" to "http://127.0.0.1:9/api",
    "webpage" to "http://127.0.0.1:9/web", "updateUrl" to versions.baseUrl(), "other" to "http://127.0.0.1:9/other",
    "push" to "", "appId" to "ume"))

  private fun tapLastGuidePage(pager: ViewPager2) {
    // Jumps to the third and last page without animation. The page view is found through
    // ViewPager2's inner RecyclerView by adapter position.
    pager.setCurrentItem(2, false)
    idle()
    (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(2)!!.itemView.performClick()
    idle()
  }

  /** J1 + J2, first launch: the guide and the privacy dialog; the last page goes on to login once the env is synced. */
  @Test
  fun firstLaunchShowsTheGuideAndThePrivacyDialog() {
    assertTrue(app is AppApplication)
    assertNotNull(AppApplication.channel)
    // Creating the application bound the crash handler to it and registered MainActivity as the
    // main screen.
    assertSame(app, CrashCollectHandler.instance.mContext)
    assertEquals(MainActivity::class.java, PageConfig.getMainActivityClz())

    val splash = launch().get()
    assertTrue(splash is SplashActivity)
    val pager = splash.findViewById<ViewPager2>(R.id.view_pager)
    assertEquals(View.VISIBLE, pager.visibility)
    assertEquals(3, pager.adapter!!.itemCount)
    val screen = Screen.show("start-first-launch", splash)
    assertTrue(screen.contains("用户协议与隐私政策"))

    // Tapping the right button of the privacy dialog stores the agreement and closes the dialog.
    ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_right).performClick()
    assertTrue(SPUtils.getInstance().getBoolean("ume_app_agree_privacy_key"))
    assertFalse(ShadowDialog.getLatestDialog().isShowing)

    tapLastGuidePage(pager)
    // Before the environment is synced, the last page starts nothing.
    assertNull(shadowOf(app).nextStartedActivity)

    syncEnv()
    // The sync triggers the offline-package start-up registration, which is seen in its log tag.
    assertTrue(ShadowLog.getLogsForTag("OfflinePackageUtilTag_StartUpEvent").any { it.msg.contains("启动初始化注册") })
    tapLastGuidePage(pager)
    val login = shadowOf(app).nextStartedActivity
    assertEquals(BoostFlutterActivity::class.java.name, login.component!!.className)
    assertEquals("author/login", login.getStringExtra(BoostFlutterActivity.EXTRA_URL))
    assertTrue(splash.isFinishing)
  }

  /** J2 later launch with a token, then J3: the main screen's five tabs. */
  @Test
  fun laterLaunchWithATokenOpensTheMainTabs() {
    // Marks the first launch as done, so the guide is skipped.
    SPUtils.getInstance().put("ume_app_first_launch_key", false)
    syncEnv()
    // With a token stored, the splash goes straight to MainActivity.
    Dart.call("loginNotify", mapOf("token" to "t1", "refresh_token" to "r1", "tokenType" to "Bearer", "uid" to "u1"))

    val splash = launch()
    assertTrue(ShadowLog.getLogsForTag("OfflinePackageUtilTag_StartUpEvent").any { it.msg.contains("启动初始化注册") })
    val started = shadowOf(app).nextStartedActivity
    assertEquals(MainActivity::class.java.name, started.component!!.className)
    assertTrue(splash.get().isFinishing)
    splash.pause().stop().destroy()

    // Built from the intent the splash started, so it gets the same extras.
    val main = Robolectric.buildActivity(MainActivity::class.java, started).setup().get()
    idle()
    val tabs = main.findViewById<RecyclerView>(R.id.rv_bottom)
    assertEquals(5, tabs.adapter!!.itemCount)
    val screen = Screen.show("start-main", main)
    listOf("首页", "社区", "消息", "通讯录", "我的", "发布").forEach { assertTrue(it, screen.contains(it)) }
    assertTrue(tabs.getChildAt(0).isSelected)
    // Exactly one fragment is visible: the home tab, a web page loaded from the synced base plus
    // /homepage.
    val home = main.supportFragmentManager.fragments.single { it.isVisible } as WebPageFragment
    assertEquals("http://127.0.0.1:9/web/homepage", shadowOf(home.mWebView.view as android.webkit.WebView).lastLoadedUrl)

    // The third tab (index 2) shows a Flutter page.
    tabs.getChildAt(2).performClick()
    idle()
    assertTrue(tabs.getChildAt(2).isSelected)
    assertTrue(main.supportFragmentManager.fragments.single { it.isVisible } is FlutterFragment)

    // Dart sends the count as a string. It appears on the third tab's badge.
    Dart.call("syncUnreadMessageCount", mapOf("count" to "3"))
    val badge = tabs.getChildAt(2).findViewById<TextView>(R.id.tv_tab_unread)
    assertEquals(View.VISIBLE, badge.visibility)
    assertEquals("3", badge.text.toString())

    main.findViewById<View>(R.id.iv_post_msg).performClick()
    val post = shadowOf(app).nextStartedActivity
    assertEquals(NativeWebViewActivity::class.java.name, post.component!!.className)
    // The native web view gets the addRelease page under the synced webpage base in its
    // jumpParams.
    assertTrue(post.getStringExtra("jumpParams")!!.contains("http://127.0.0.1:9/web/testcom/#/addRelease"))

    pressBack(main)
    assertFalse(main.isFinishing)
    // The first back press leaves the main screen open. Only a second one finishes it.
    pressBack(main)
    assertTrue(main.isFinishing)
  }

  /** J2 rule: a later launch without a token opens the login page. */
  @Test
  fun laterLaunchWithoutATokenOpensLogin() {
    SPUtils.getInstance().put("ume_app_first_launch_key", false)
    // startApp dropped the cached user and preferences, so no token exists here.
    launch()
    val login = shadowOf(app).nextStartedActivity
    assertEquals("author/login", login.getStringExtra(BoostFlutterActivity.EXTRA_URL))
  }
}
