/*
 * Sends Flutter method calls through Dart.call and checks both the replies and the native state
 * they touch. That state covers session data, the host white list, base URLs, the request key
 * injected into offline HTML, gray parameters, the log float, forced logout, album picking,
 * recording replies and page routing. startApp runs before each test, and WebPage.closeAll and
 * stopApp run after it. Each reply is read through answers, value, error or notImplemented,
 * depending on what the method is expected to give back.
 */
package com.ixmeto.mixture

import android.Manifest
import android.app.Activity
import android.app.Application
import android.view.View
import android.widget.TextView
import com.blankj.utilcode.util.SPUtils
import com.braranor.web_container.WebPage
import com.braranor.web_container.page.NativeWebViewActivity
import com.braranor.web_container.router.PageRouter
import com.idlefish.flutterboost.FlutterBoost
import com.idlefish.flutterboost.containers.BoostFlutterActivity
import com.ixmeto.container.R
import com.ixmeto.mixture.comm.AppApplication
import com.ixmeto.mixture.ui.activity.SplashActivity
import com.ixmeto.mixture.util.UserInfoCompleteData
import com.ixmeto.mixture.util.UserInfoHandler
import com.luck.picture.lib.PictureSelectorActivity
import com.luck.picture.lib.config.PictureSelectionConfig
import com.luck.picture.lib.entity.LocalMedia
import com.talderex.lib_offline_res_match.core.util.HtmlFileRebuildUtil
import com.talderex.lib_offline_res_match.livedatabus.LiveDataBus
import com.talderex.lib_offline_res_match.service.FloatingLogService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

/** The Flutter channel methods (J4, J9–J14, J16–J18), each delivered through the Flutter stand-in as Dart would. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class AppChannelTest {
  private lateinit var app: Application
  /**
   * Login payload: age is an Int here, while the stored complete data is expected to hold it as
   * the string "30".
   */
  private val user = mapOf("token" to "t1", "refresh_token" to "r1", "tokenType" to "Bearer", "avatar" to "a.png",
    "uid" to "u1", "accountName" to "张三", "deviceId" to "d1", "appVersion" to "1.0.0", "phone" to "13800000000",
    "chnalias" to "zs", "companyEmail" to "zs@corp.example", "deptName" to "研发部", "age" to 30)
  /**
   * Every URL points at port 9 on loopback. env is the key the first sync drops, to check that the
   * call is refused.
   */
  private val env = mapOf("env" to 1, "api" to "http://127.0.0.1:9/api", "webpage" to "http://127.0.0.1:9/web",
    "updateUrl" to "http://127.0.0.1:9/update", "other" to "http://127.0.0.1:9/other", "push" to "http://127.0.0.1:9/push/", "appId" to "ume")

  @Before
  fun setUp() {
    app = startApp()
  }

  @After
  fun tearDown() {
    WebPage.closeAll()
    stopApp()
  }

  @Suppress("UNCHECKED_CAST")
  private fun loginInfo() = Dart.call("fetchLoginInfo").value as Map<String, Any?>

  /** J9 */
  @Test
  fun userSessionIsStoredRefreshedAndCleared() {
    val loginStates = mutableListOf<Any?>()
    // observeForever records every value posted and also delivers a value already held when the
    // observer attaches, which is why the list is cleared next.
    LiveDataBus.get().getAliveOwnerChannel("login_state").observeForever { loginStates += it }
    loginStates.clear() // a value an earlier test left unread on the process-wide bus
    assertEquals(0, Dart.call("loginNotify", user).answers)
    assertEquals(listOf<Any?>(1), loginStates)
    assertEquals("t1", loginInfo()["token"])
    assertEquals("zs@corp.example", loginInfo()["companyEmail"])
    assertEquals("30", (UserInfoHandler.getCompleteData() as UserInfoCompleteData).age)

    // Only accountName changes; the rest of user is sent again as it was.
    Dart.call("refreshUserInfo", user + ("accountName" to "张三丰"))
    assertEquals("张三丰", loginInfo()["accountName"])

    Dart.call("signOutNotify")
    assertEquals(listOf<Any?>(1, 0), loginStates)
    // Sign-out leaves empty strings, not nulls, in the login info, and drops the complete data
    // entirely.
    assertEquals("", loginInfo()["token"])
    assertEquals("", UserInfoHandler.get().refresh_token)
    assertEquals("", loginInfo()["companyEmail"])
    assertNull(UserInfoHandler.getCompleteData())
  }

  /** J10 */
  @Test
  fun hostWhiteListAddsAndRemoves() {
    // The hosts are the list under resultSet in the reply map.
    fun hosts() = (Dart.call("getHostWhiteList").value as Map<*, *>)["resultSet"] as List<*>
    assertEquals(true, Dart.call("addHostWhite", mapOf("host" to "docs.corp.example")).value)
    // A second add of the same host answers false.
    assertEquals(false, Dart.call("addHostWhite", mapOf("host" to "docs.corp.example")).value)
    assertTrue(hosts().contains("docs.corp.example"))
    assertEquals(true, Dart.call("removeHostWhite", mapOf("host" to "docs.corp.example")).value)
    assertFalse(hosts().contains("docs.corp.example"))
  }

  /** J11, with one mistake: syncBaseURL without its required env is refused and stores nothing. */
  @Test
  fun environmentIsSyncedAndRead() {
    // With env missing, the call must answer with an error and leave both the synced flag and the
    // api pref untouched.
    assertNotNull(Dart.call("syncBaseURL", env - "env").error)
    assertFalse(AppApplication.ifFlutterEnvParamSynced)
    assertEquals("", SPUtils.getInstance("BaseUrl").getString("api"))

    assertEquals(0, Dart.call("syncBaseURL", env).answers)
    assertTrue(AppApplication.ifFlutterEnvParamSynced)
    // fetchBaseURL answers only api, webpage and env; updateUrl is checked in the BaseUrl prefs
    // instead.
    assertEquals(mapOf("api" to "http://127.0.0.1:9/api", "webpage" to "http://127.0.0.1:9/web", "env" to 1),
      Dart.call("fetchBaseURL").value)
    assertEquals("http://127.0.0.1:9/update", SPUtils.getInstance("BaseUrl").getString("updateUrl"))

    assertEquals(0, Dart.call("saveGlobalEnvironment", mapOf("env" to 0)).answers)
    // saveGlobalEnvironment writes to the default SPUtils store; the -1 default would show that
    // the key is missing.
    assertEquals(0, SPUtils.getInstance().getInt("env", -1))
    assertEquals(mapOf("env" to 2), Dart.call("fetchGlobalEnvironment").value)

    // domain names the SPUtils store, while key and value name the entry.
    Dart.call("setValue", mapOf("domain" to "flutter_prefs", "key" to "theme", "value" to "dark"))
    assertEquals("dark", SPUtils.getInstance("flutter_prefs").getString("theme"))
  }

  /** J12: the key goes into the pages' requests through the script injected into offline pages. */
  @Test
  fun requestKeyIsSavedAndInjectedIntoPages() {
    assertEquals(true, Dart.call("saveRequestKey", mapOf("requestKey" to "gray-a")).value)
    assertEquals(mapOf("value" to "gray-a"), Dart.call("getRequestKey").value)
    // syncBaseURL must run before the rebuild so the api URL appears in the injected script.
    Dart.call("syncBaseURL", env)
    val html = HtmlFileRebuildUtil.getNewHtmlContent(listOf("<html><head></head><body></body></html>"), "home")
    assertTrue(html.contains("""setRequestHeader("X-Feature-Tag","gray-a")"""))
    assertTrue(html.contains("api: \"http://127.0.0.1:9/api\""))
  }

  /** J13 */
  @Test
  fun grayParamsCarryTheUserAndTheDevice() {
    // Before login, the gray parameter is an empty JSON object.
    assertEquals("{}", Dart.call("fetchGrayParam").value)
    Dart.call("loginNotify", user)
    val json = Dart.call("fetchGrayParam").value as String
    assertTrue(json.contains("\"userUid\":\"u1\""))
    assertTrue(json.contains("\"userDeptName\":\"研发部\""))
    assertTrue(json.contains("\"appPackageName\":\"${app.packageName}\""))
  }

  /** J14 */
  @Test
  fun unreadCountChannelLogFloatAndUploadLog() {
    var unread: Any? = null
    // Uses the default channel, unlike the alive-owner channels elsewhere; the whole args map
    // arrives as the value.
    LiveDataBus.get().getDefaultChannel("syncUnreadMessageCount").observeForever { unread = it }
    Dart.call("syncUnreadMessageCount", mapOf("count" to "5"))
    assertEquals(mapOf("count" to "5"), unread)
    assertEquals("Main", Dart.call("getChannel").value)

    // Marked as not started and given overlay permission, so switching the float on has to start
    // the service.
    FloatingLogService.isStarted = false
    ShadowSettings.setCanDrawOverlays(true)
    val on = Dart.call("switch_show_log_float", mapOf("ifShowLogFloat" to true))
    // switch_show_log_float answers once, with a null value.
    assertEquals(1, on.answers)
    assertNull(on.value)
    assertEquals(FloatingLogService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    assertEquals(mapOf("ifShowLogFloat" to true), Dart.call("get_if_show_log_float").value)

    // uploadLog must be handled, not notImplemented, even though it sends no answer.
    val upload = Dart.call("uploadLog")
    assertFalse(upload.notImplemented)
    assertEquals(0, upload.answers)
  }

  /** J4: a forced logout shows the notice, then clears the user and opens login; without a token only a toast. */
  @Test
  fun showResignWarnClearsTheUserAndOpensLogin() {
    // With no login yet, the empty-token path shows only a toast, and its text is read from
    // utilcode's own toast view.
    Dart.call("showResignWarn", mapOf("toastMsg" to "账号已停用"))
    // utilcode's toast shows its text in its own view
    assertEquals("token已经为空，无需执行强退流程...",
      ShadowToast.getLatestToast().view!!.findViewById<TextView>(android.R.id.message).text.toString())

    Dart.call("loginNotify", user)
    // An activity is set up first, so there is a current activity when the second call shows its
    // dialog.
    Robolectric.buildActivity(Activity::class.java).setup()
    Dart.call("showResignWarn", mapOf("toastMsg" to "账号已停用"))
    val dialog = ShadowDialog.getLatestDialog()
    assertEquals("账号已停用", dialog.findViewById<TextView>(R.id.tv_tip).text.toString())
    // The dialog is not cancelable, so only the right button moves on.
    assertFalse(shadowOf(dialog).isCancelable)
    dialog.findViewById<View>(R.id.tv_right).performClick()
    assertEquals("", UserInfoHandler.get().token)
    // Login opens as the Flutter route author/login.
    assertEquals("author/login", shadowOf(app).nextStartedActivity.getStringExtra(BoostFlutterActivity.EXTRA_URL))
  }

  /** J16 */
  @Test
  fun openAlbumAnswersThePickedImage() {
    val top = Robolectric.buildActivity(Activity::class.java).setup().get()
    val reply = Dart.call("openAlbum")
    // openAlbum starts the picker from the top activity and sends no reply until a pick arrives.
    assertEquals(PictureSelectorActivity::class.java.name, shadowOf(top).nextStartedActivity.component!!.className)
    assertEquals(0, reply.answers)
    // Invoking the picker's listener with one item completes the pending reply, and realPath is
    // answered as imagePath.
    PictureSelectionConfig.listener.onResult(mutableListOf(LocalMedia().apply { realPath = "/sdcard/DCIM/a.jpg" }))
    assertEquals(mapOf("imagePath" to "/sdcard/DCIM/a.jpg"), reply.value)
  }

  /** J17: playAudio / startRecord / stopRecord go to Dart, and Dart's replies come back to the web page. */
  @Test
  fun recordingAndPlaybackRepliesReachTheWebPage() {
    val dartGot = mutableListOf<String>()
    // Each call that reaches Dart is recorded and answered with a path built from its method name,
    // so every page reply can be traced to its call.
    Dart.answer { method, args -> dartGot += "$method $args"; "/sdcard/rec/$method.mp3" }
    // Recording is expected to need RECORD_AUDIO.
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    val page = WebPage.open("https://page.example/a.html")
    // post returns the page's reply as text, which must contain Dart's answer for that method.
    assertTrue(page.post("""{"id":1,"name":"startRecord","args":{}}""")!!.contains("startRecord.mp3"))
    assertTrue(page.post("""{"id":2,"name":"stopRecord","args":{}}""")!!.contains("stopRecord.mp3"))
    assertTrue(page.post("""{"id":3,"name":"playAudio","args":{"url":"https://media.example/a.mp3"}}""")!!.contains("playAudio.mp3"))
    // Record calls reach Dart with type=mp3, while playAudio passes only the url string.
    assertEquals(listOf("startRecord {type=mp3}", "stopRecord {type=mp3}", "playAudio https://media.example/a.mp3"), dartGot)
  }

  /** J18: routes open Flutter pages; Flutter opens native pages, or a web page for a plain link. */
  @Test
  fun flutterPagesAndFlutterOpeningNativePages() {
    // A route with no scheme opens a Flutter page that carries the route as its URL.
    assertTrue(PageRouter.openPageByUrl("tab/my", mapOf("from" to "test")))
    assertEquals("tab/my", shadowOf(app).nextStartedActivity.getStringExtra(BoostFlutterActivity.EXTRA_URL))

    val dart = FlutterBoost.instance().engineProvider().dartExecutor
    // Delivers openPage on the flutter_boost channel as a call from Dart would arrive, with no
    // reply handler.
    fun openPage(url: String) = dart.deliverFromDart("flutter_boost", "openPage",
      mapOf("url" to url, "urlParams" to emptyMap<String, Any>(), "exts" to emptyMap<String, Any>()), null)
    openPage("ume://nativeSplash")
    assertEquals(SplashActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    openPage("https://docs.corp.example/help")
    val web = shadowOf(app).nextStartedActivity
    assertEquals(NativeWebViewActivity::class.java.name, web.component!!.className)
    assertTrue(web.getStringExtra("jumpParams")!!.contains("来自Flutter的独立页面跳转"))
  }
}
