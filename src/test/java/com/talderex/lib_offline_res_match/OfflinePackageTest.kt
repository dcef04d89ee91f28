/*
 * Runs the offline package flow end to end. The app is started with startApp, a local
 * OfflinePackageServer publishes manifests with zips, and the BaseUrl settings point updateUrl at
 * that server. An update reports through a callback, and update() blocks on a latch and returns
 * "<ok> <msg>". Packages land in a temp area and then move to an active area. The tests check the
 * files in both areas, the refresh values posted on LiveDataBus, and the ResMatchController
 * lookups that map web URLs to files in active packages. setUp wipes the offline folder and the
 * lookup cache, so every test starts with no package. Some tests swap in their own HttpServer to
 * control the replies and their timing.
 */
package com.talderex.lib_offline_res_match

import android.app.Application
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.blankj.utilcode.util.SPUtils
import com.braranor.web_container.WebPage
import com.braranor.web_container.core.WebPageFragment
import com.ixmeto.mixture.Dart
import com.ixmeto.mixture.startApp
import com.ixmeto.mixture.ui.activity.MainActivity
import com.sun.net.httpserver.HttpServer
import com.talderex.lib_offline_res_match.bean.RefreshBean
import com.talderex.lib_offline_res_match.core.controller.ResMatchController
import com.talderex.lib_offline_res_match.core.controller.ResUpdateController
import com.talderex.lib_offline_res_match.core.controller.StartUpEventController
import com.talderex.lib_offline_res_match.core.util.OfflinePkgSaveSpUtil
import com.talderex.lib_offline_res_match.core.util.ResUpdatePromptPopUtil
import com.talderex.lib_offline_res_match.core.util.TempActiveOperatorUtil
import com.talderex.lib_offline_res_match.livedatabus.LiveDataBus
import com.talderex.lib_offline_res_match.open.OfflinePlugin
import com.talderex.lib_offline_res_match.util.VersionCompareUtil.compareVersion
import localserver.OfflinePackageServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** J34 / J15: update check → download → md5 → unzip → activate, and web requests answered from the active package. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class OfflinePackageTest {
    /**
     * The app id that the update request must carry, as checked against the server's first request
     * body.
     */
    private val appId = "com.example.enterprise_intelligence"
    private val home = "html-ume-homepage"
    private val homeEntry = "http://portal.example/uat/homepage"
    private lateinit var app: Application
    private lateinit var server: OfflinePackageServer

    /**
     * Builds a version 1.0.7 manifest whose index is dist/index.html. In these tests style 2
     * activates at once, style 3 activates and asks the entry page to reload, and style 1 waits
     * for a prompt dialog. An empty expire means the package does not expire.
     */
    private fun manifest(project: String, entry: String, style: Int, interval: Int = 1, expire: String = "") = """
        {"projectName":"$project","version":"1.0.7","entryURL":"$entry","subRouter":[],"preLoadResources":[],
         "expireDate":"$expire","effectiveDate":"","updateStrategy":{"promptInterval":$interval,"promptStyle":$style,
         "promptMessage":"1. 新年皮肤下架"},"indexPath":"dist","indexFileName":"index.html"}"""

    /**
     * The entries sit under dist so they match the manifest's indexPath, and app.js carries the
     * text that later lookups read back.
     */
    private fun zip(js: String): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { z ->
            z.putNextEntry(ZipEntry("dist/index.html")); z.write("<html><head><title>t</title></head><body/></html>".toByteArray())
            z.putNextEntry(ZipEntry("dist/app.js")); z.write(js.toByteArray())
        }
    }.toByteArray()

    /** updateOfflinePackage as FlutterMethodHandler runs it (or another start); the reply is "<bool> <msg>". */
    private fun update(start: ((Boolean, String) -> Unit) -> Unit = ResUpdateController::requestNetResViaFlutter): String {
        val done = CountDownLatch(1)
        var reply = ""
        // reply is set before countDown, so await in the calling thread is guaranteed to see it.
        start { ok, msg -> reply = "$ok $msg"; done.countDown() }
        assertTrue(done.await(20, TimeUnit.SECONDS))
        return reply
    }

    private fun active(p: String) = File(OfflinePkgSaveSpUtil.getActiveDir(), p)
    private fun temp(p: String) = File(OfflinePkgSaveSpUtil.getTempDir(), p)

    @Before
    fun setUp() {
        app = startApp()
        server = OfflinePackageServer.start()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "3.6.0"
        // the app's settings
        SPUtils.getInstance("BaseUrl").put("updateUrl", server.baseUrl())
        SPUtils.getInstance("BaseUrl").put("env", 1)
        SPUtils.getInstance("BaseUrl").put("api", "https://api.example")
        SPUtils.getInstance("BaseUrl").put("other", "https://other.example")
        // Removing the offline folder and clearing the lookup cache keeps packages from an earlier
        // test from answering lookups.
        File(app.filesDir, "offline").deleteRecursively()
        ResMatchController.cleanLazyMap()
    }

    @After
    fun tearDown() {
        // Closes any pages opened during the test before the server goes away.
        WebPage.closeAll()
        server.stop()
    }

    @Test
    fun updateActivatesPackagesAndWebRequestsAreAnsweredFromDisk() {
        server.publish(appId, manifest(home, homeEntry, style = 2), zip("console.log('home')"))
        server.publish(appId, manifest("html-ume-mine", "http://portal.example/uat/mine", style = 3), zip("console.log('mine')"))

        // Two packages are published, and one update activates both, the mine package being the
        // style 3 one.
        assertEquals("true 更新结束", update())
        assertTrue(server.requests[0].contains("\"clientType\":\"Android\"") && server.requests[0].contains(appId))
        assertEquals("uat", OfflinePkgSaveSpUtil.env)
        // After activation, meta.json sits in the active folder, and the temp folder and its zip
        // are both gone.
        assertTrue(File(active(home), "meta.json").isFile && !temp(home).exists() && !File(OfflinePkgSaveSpUtil.tempDir, "$home.zip").exists())
        val indexEnv = File(active(home), "dist/index_env.html").readText()
        // index_env.html is index.html with a script placed at the start of its head that carries
        // the api URL.
        assertTrue(indexEnv.startsWith("<html><head><script>") && indexEnv.contains("api: \"https://api.example\""))
        // the force package asks the page to reload
        shadowOf(Looper.getMainLooper()).idle()
        // The refresh value names the style 3 package's entry URL (mine), not the homepage.
        assertEquals(RefreshBean(false, "http://portal.example/uat/mine", ""), LiveDataBus.get().getDefaultChannel("web_fragment_loading_toggle").value)

        // what WebPageFragment's intercept hook asks
        val js = ResMatchController.findOfflineRes("https://static-cdn.example/h5/$home/1.0.7/app.js?v=1")!!
        // A CDN URL of the form /h5/<project>/<version>/app.js maps to the package's dist/app.js,
        // and its ?v=1 query is ignored.
        assertEquals("application/x-javascript", js.mimeType)
        assertEquals("console.log('home')", File(js.targetResPath).readText())
        // The entry URL, even with a query, maps to the generated index_env.html rather than
        // index.html.
        val page = ResMatchController.findOfflineRes("$homeEntry?from=tab")!!
        assertEquals("text/html" to File(active(home), "dist/index_env.html").path, page.mimeType to page.targetResPath)
        // A project with no active package gives no match.
        assertNull(ResMatchController.findOfflineRes("https://static-cdn.example/h5/other/2.0.0/app.js"))
    }

    /** On the main screen: a force package reloads the open tab whose URL is its entry URL. */
    @Test
    fun forcePackageReloadsTheOpenTabOfItsEntryUrl() {
        SPUtils.getInstance("BaseUrl").put("webpage", homeEntry.removeSuffix("/homepage"))
        Dart.call("loginNotify", mapOf("token" to "t1", "refresh_token" to "r1"))
        server.publish(appId, manifest(home, homeEntry, style = 3), zip("console.log('home')"))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tab = main.supportFragmentManager.fragments.single { it.isVisible } as WebPageFragment
        val web = shadowOf(tab.mWebView.view as android.webkit.WebView)
        assertEquals(homeEntry, web.lastLoadedUrl)
        // Waits under the label "the reload" until the package is active and the tab's WebView has
        // been reloaded at least once.
        WebPage.await("the reload") { File(active(home), "meta.json").isFile && web.reloadInvocations > 0 }
    }

    @Test
    fun flutterUpdateAndShowOfflinePackageBean() {
        // publish returns the stored zip, whose name carries a hash after '_' that the listing
        // entry must repeat.
        val zipFile = server.publish(appId, manifest(home, homeEntry, style = 2), zip("a"))
        assertEquals("true 更新结束", update())
        // A second update with nothing new answers true with a count of zero.
        assertEquals("true 需要下载的文件个数是0,所有文件都是最新", update())
        // The list is wrapped in a map under "fileNames" the way a channel reply would be, then
        // read back out.
        val fileNames = mapOf("fileNames" to ResUpdateController.showOfflinePackageBean())["fileNames"]!!
        assertEquals(1, fileNames.size)
        val hash = zipFile.name.substringAfter('_').removeSuffix(".zip")
        // Each entry starts with project, version and hash joined by "||", then a blank line and
        // the manifest.json text.
        assertTrue(fileNames[0], fileNames[0].startsWith("$home||1.0.7||$hash\n\n manifest.json \n{"))
    }

    @Test
    fun md5MismatchLeavesNothingActive() {
        val stored = server.publish(appId, manifest(home, homeEntry, style = 2), zip("a"))
        // Overwriting the stored zip after publishing makes the served bytes differ from the
        // published ones. The update still answers true, but nothing may be kept.
        stored.writeBytes(zip("tampered"))
        assertEquals("true 更新结束", update())
        assertFalse(active(home).exists() || temp(home).exists() || File(OfflinePkgSaveSpUtil.tempDir, "$home.zip").exists())
        assertNull(ResMatchController.findOfflineRes("https://static-cdn.example/h5/$home/1.0.7/app.js"))
    }

    @Test
    fun startUpDeletesExpiredPackages() {
        server.publish(appId, manifest(home, homeEntry, style = 2), zip("a"))
        // The 2001 expiry is already past, yet update activates the package anyway; only the
        // start-up pass below deletes it.
        server.publish(appId, manifest("html-old", "http://portal.example/uat/old", style = 2, expire = "2001.01.01 12:30"), zip("b"))
        assertEquals("true 更新结束", update())
        assertTrue(active("html-old").isDirectory)
        var started = false
        // The callback runs before regOnStartup returns, so started is already true on the next
        // line.
        StartUpEventController.regOnStartup { started = true }
        assertTrue(started)
        assertFalse(active("html-old").exists())
        assertTrue(File(active(home), "dist/index_env.html").isFile)
    }

    @Test
    fun promptPackageWaitsForTheDialogOncePerAppStart() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // The record is cleared first so this app start is allowed to prompt.
        ResUpdatePromptPopUtil.clearPromptRecordOnStartup()
        ResUpdatePromptPopUtil.observePrompt(activity)
        server.publish(appId, manifest(home, homeEntry, style = 1, interval = 1), zip("a"))
        assertEquals("true 更新结束", update())
        // Idling 600 ms of main-looper time lets the dialog's posted work run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        val first = ShadowDialog.getLatestDialog()
        // While the dialog shows, the package stays in temp and nothing is active.
        assertTrue(first.isShowing && temp(home).isDirectory && !active(home).exists())
        assertEquals("1. 新年皮肤下架", first.findViewById<TextView>(R.id.tv_change_log).text.toString())
        first.findViewById<View>(R.id.tv_cancel).performClick()

        // the next start-up pass in the same app start: the package still waits, no second dialog
        StartUpEventController.regOnStartup(null)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        // The latest dialog is still the first one, now dismissed, so no second prompt appeared in
        // the same app start.
        assertTrue(ShadowDialog.getLatestDialog() === first && !first.isShowing)

        // a new app start prompts again; accepting activates it and reloads its page
        ResUpdatePromptPopUtil.clearPromptRecordOnStartup()
        StartUpEventController.regOnStartup(null)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        val second = ShadowDialog.getLatestDialog()
        assertTrue(second !== first && second.isShowing)
        // Accepting copies the package from temp into active and posts a refresh for its entry
        // URL.
        second.findViewById<View>(R.id.tv_ok).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(File(active(home), "dist/index_env.html").isFile && !temp(home).exists())
        assertEquals(RefreshBean(false, homeEntry, ""), LiveDataBus.get().getDefaultChannel("web_fragment_loading_toggle").value)
    }

    @Test
    fun malformedServerReplyIsAnsweredAndChangesNothing() {
        val broken = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Every path gets a 200 reply with an HTML body, so the reply is not the expected JSON.
        broken.createContext("/") { ex -> val b = "<html>502 Bad Gateway</html>".toByteArray(); ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) } }
        broken.start()
        try {
            SPUtils.getInstance("BaseUrl").put("updateUrl", "http://127.0.0.1:${broken.address.port}")
            assertEquals("false result是空，流程终止", update())
            // Neither the active nor the temp folder may have been created.
            assertFalse(File(OfflinePkgSaveSpUtil.activeDir).exists() || File(OfflinePkgSaveSpUtil.tempDir).exists())
        } finally {
            broken.stop(0)
        }
    }

    /** OfflinePlugin.init called as an Application's onCreate would, before any activity. */
    @Test
    fun pluginInitBeforeAnyActivityUpdates() {
        server.publish(appId, manifest(home, homeEntry, style = 2), zip("a"))
        // Init with the UAT environment, an app id supplier and the completion callback runs the
        // update without any activity.
        assertEquals("true 更新结束", update { OfflinePlugin.init(app, OfflinePlugin.Env.UAT, { appId }, it) })
        assertTrue(File(active(home), "dist/index_env.html").isFile)
    }

    /** A second update (Flutter's entry, no throttle) while the first one's package still downloads: both callers are answered. */
    @Test
    fun overlappingUpdatesAnswerBothCallers() {
        val zip = zip("a")
        // Lowercase hex MD5 of the zip, two digits per byte, given as fileMd5 in the listing.
        val md5 = MessageDigest.getInstance("MD5").digest(zip).joinToString("") { "%02x".format(it) }
        val asked = CountDownLatch(1)
        val secondAnswered = CountDownLatch(1)
        val gate = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val base = "http://127.0.0.1:${gate.address.port}"
        // A cached pool is needed because the held GET blocks its thread. With the default single
        // dispatcher thread, the second update's request could not be served.
        gate.executor = java.util.concurrent.Executors.newCachedThreadPool()
        // The first POST gets one package and later POSTs get an empty list. The GET for the zip
        // waits until the second update has answered.
        gate.createContext("/") { ex ->
            val b = if (ex.requestMethod == "GET") zip.also { secondAnswered.await(20, TimeUnit.SECONDS) }
            else if (asked.count == 1L) """{"code":200,"data":[{"downloadPath":"$base/z.zip","fileMd5":"$md5","manifest":${manifest(home, homeEntry, 2)}}]}""".toByteArray().also { asked.countDown() }
            else """{"code":200,"data":[]}""".toByteArray()
            ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) }
        }
        gate.start()
        try {
            SPUtils.getInstance("BaseUrl").put("updateUrl", base)
            val first = CountDownLatch(1)
            var reply = ""
            ResUpdateController.requestNetResViaFlutter { ok, msg -> reply = "$ok $msg"; first.countDown() }
            // Waits until the first update has received its listing, so its download is the one
            // being held.
            assertTrue(asked.await(20, TimeUnit.SECONDS))
            // The second caller gets the empty list and answers at once, while the first download
            // is still held.
            assertEquals("true netPackages 是空，流程终止", update())
            // Releasing the held download lets the first update finish and answer its own caller.
            secondAnswered.countDown()
            assertTrue(first.await(20, TimeUnit.SECONDS))
            assertEquals("true 更新结束", reply)
        } finally {
            gate.stop(0)
        }
    }

    /** Start-up with a package whose temp meta.json was cut short (an interrupted write): it is skipped and stays in temp. */
    @Test
    fun startUpSkipsAPackageWithACutTempMeta() {
        // The temp meta.json is truncated JSON, as an interrupted write would leave it.
        File(temp(home), "meta.json").apply { parentFile!!.mkdirs(); writeText("{\"fileMd5\":\"6db1") }
        var started = false
        StartUpEventController.regOnStartup { started = true }
        assertTrue(started && temp(home).isDirectory && !active(home).exists())
    }

    /** Copying a package into the active area fails (here the area cannot take folders): the temp copy is kept. */
    @Test
    fun failedCopyKeepsTheTempPackage() {
        File(temp(home), "meta.json").apply { parentFile!!.mkdirs(); writeText("{}") }
        // A plain file at the active path means no folder can be created there, so the copy fails.
        File(OfflinePkgSaveSpUtil.activeDir).writeText("")
        // The temp package must survive the failed move with its meta.json intact.
        TempActiveOperatorUtil.tempFileAction(temp(home))
        assertTrue(File(temp(home), "meta.json").isFile)
    }

    @Test
    fun versionsOfDifferentLengthsCompareSegmentBySegment() {
        // Missing segments count as 0: 1.2.1 vs 1.2 gives 1, 1.2 vs 1.2.3 gives -1, and 1.2 vs
        // 1.2.0 gives 0.
        assertEquals(listOf(1, -1, 0), listOf(compareVersion("1.2.1", "1.2"), compareVersion("1.2", "1.2.3"), compareVersion("1.2", "1.2.0")))
    }
}
