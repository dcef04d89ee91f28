/*
 * Tests bridge actions that reach outside services: push registration, a VoIP agent login and
 * call, WeChat sharing, and app update. Each test runs against local servers that it starts
 * itself. Every server a test starts adds its shutdown to stops, and tearDown runs those after
 * closing all pages, so a failing test still stops its servers. Answers produced on other threads
 * are waited for with WebPage.await or awaitJs, which keep idling the main looper for up to 15
 * seconds. Synchronous answers are taken straight from the value post returns.
 */
package com.braranor.web_container

import android.Manifest
import android.graphics.Bitmap
import android.provider.Settings
import com.ixmeto.mixture.service.UpdateService
import com.ixmeto.mixture.startApp
import com.ixmeto.mixture.startVersionServer
import com.ixmeto.xs_push_plugin.XsPush
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import localserver.AgentStompServer
import localserver.JanusGatewayServer
import localserver.PlatformServer
import localserver.PushReportServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import wechat.share.installWeChatPackage
import java.security.MessageDigest

/** J26 through the app's own special actions: push, VoIP (J38 events included), WeChat and app update against local stand-ins. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class ServicesActionsTest {

    /**
     * Shutdown actions, run in the order they were added.
     */
    private val stops = mutableListOf<() -> Unit>()

    @Before
    fun setUp() {
        startApp()
    }

    @After
    fun tearDown() {
        WebPage.closeAll()
        stops.forEach { it() }
    }

    @Test
    fun pushDeviceAndUserBinding() {
        Settings.System.putString(WebPage.app.contentResolver, Settings.Secure.ANDROID_ID, "android-id-1")
        // Clears the init flag on the shared XsPush instance, so an initialization left over from
        // an earlier test in the same process does not count here.
        XsPush::class.java.getDeclaredField("init").apply { isAccessible = true }.setBoolean(XsPush.instance, false)
        val server = PushReportServer.start().also { s -> stops += { s.close() } }
        // requests(n) waits up to 5000 ms until the server has seen n requests in total, then
        // idles the main looper so that callbacks posted back to it run.
        val requests = { n: Int -> assertTrue(server.awaitRequests(n, 5000)); WebPage.idle() }
        val page = WebPage.open("https://page.example/a.html")
        // before initMessagePush nothing is bound
        page.post("""{"id":1,"name":"bindMessageUser","args":{"userId":"u1","bizType":"staff","token":"t1"}}""")
        page.post("""{"id":2,"name":"initMessagePush","args":{"pushAppId":"app-1","appVersion":"1.0.0","deviceId":"device-2","baseUrl":"${server.baseUrl()}"}}""")
        // The count is cumulative and is 1 here, so the bindMessageUser posted before
        // initMessagePush sent no request.
        requests(1)
        assertEquals("app-1", server.device("device-2")["pushAppId"])
        page.post("""{"id":3,"name":"bindMessageUser","args":{"userId":"u1","bizType":"staff","token":"t1"}}""")
        requests(2)
        assertEquals("u1", server.binding("device-2")["userId"])
        page.post("""{"id":4,"name":"unBindMessageUser","args":{}}""")
        requests(3)
        // After unBindMessageUser, the server no longer holds a binding for device-2.
        assertNull(server.binding("device-2"))
    }

    /**
     * Wires three local servers together. The platform gets the gateway's URL and the agent server
     * gets the platform. The platform is told the agents' websocket URL only in init, because the
     * agent server needs the platform to exist first. The SIP account name is the enterprise id
     * 1234567 followed by extension 8001, and it uses the same SIP secret as the agent.
     */
    private class Voip {
        val gateway = JanusGatewayServer("api-secret")
        val platform = PlatformServer("api-secret", gateway.url(), "02188880000")
        val agents = AgentStompServer(platform)

        init {
            platform.setAgentWebsocketUrl(agents.url())
            platform.addAgent("1234567", "crm01", "pass123", "0001", "8001", "sip-secret", "13800000000")
            gateway.addSipAccount("12345678001", "sip-secret")
        }

        /**
         * Builds a login message with the given id, password and action name. The plain login uses
         * the default name; the MD5 test passes loginGartaRelMD5 together with a hex digest.
         */
        fun login(id: Int, password: String, name: String = "loginGartaRel") = """{"id":$id,"name":"$name","args":{
            "platform":"${platform.url()}","enterpriseId":"1234567","crmId":"crm01","crmPassword":"$password",
            "bindTel":"13800000000","extenNumber":"8001","showName":"坐席一","isTelObClid":false}}"""
    }

    /**
     * Creates a Voip and adds the shutdown of all three servers to stops.
     */
    private fun voip() = Voip().also { v ->
        stops += { v.agents.shutdown(); v.gateway.shutdown(); v.platform.stop() }
    }

    @Test
    fun voipLoginCallEventsAndLogoutFromAPage() {
        val voip = voip()
        shadowOf(WebPage.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val page = WebPage.open("https://page.example/a.html")
        page.post(voip.login(1, "pass123"))
        // awaitJs searches every script the page was sent, so the callback for id 1 is found even
        // after event scripts arrive later.
        val login = page.awaitJs("({id:1,")
        assertTrue(login, login.startsWith("XSBridge.Core.callbackJs({id:1, status:true, args:{") && login.contains("\"code\":0"))
        // Going online happens on another thread after the login callback, so it is polled for.
        WebPage.await { voip.agents.isOnline("0001") }
        page.awaitJs("""{"name":"incomingMessageFromGartaRel","args":{"args":"onMessage:登陆成功"}}""")

        page.post("""{"id":2,"name":"callGartaRel","args":{"obClid":"021000","number":"13900000000","requestUniqueId":"req-1"}}""")
        page.awaitJs("""{"name":"eventListenerFromGartaRel","args":{"accepted":""")
        assertEquals("sip:013900000000@127.0.0.1:5060", voip.gateway.calls[0].getJSONObject("body").getString("uri"))
        page.post("""{"id":3,"name":"hangupGartaRel","args":{}}""")
        page.awaitJs("""{"name":"eventListenerFromGartaRel","args":{"hangup":""")
        page.post("""{"id":4,"name":"logoutGartaRel","args":{}}""")
        // Logging out takes agent 0001 offline, again asynchronously.
        WebPage.await { !voip.agents.isOnline("0001") }
    }

    @Test
    fun voipMd5LoginAnswersThePlatformsVerdict() {
        val voip = voip()
        val page = WebPage.open("https://page.example/a.html")
        // Hashes a string to lowercase hex, two digits per byte.
        val md5 = { s: String -> MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) } }
        page.post(voip.login(1, md5("wrong"), "loginGartaRelMD5"))
        val refused = page.awaitJs("({id:1,")
        // A digest of the wrong password is refused with status false, and the platform's error
        // text is passed on in the args.
        assertTrue(refused, refused.startsWith("XSBridge.Core.callbackJs({id:1, status:false, args:{") && refused.contains("签名错误"))
        // A second login with id 2 on the same page succeeds once the digest matches the agent's
        // password.
        page.post(voip.login(2, md5("pass123"), "loginGartaRelMD5"))
        val login = page.awaitJs("({id:2,")
        assertTrue(login, login.startsWith("XSBridge.Core.callbackJs({id:2, status:true, args:{") && login.contains("\"code\":0"))
        WebPage.await { voip.agents.isOnline("0001") }
    }

    @Test
    fun wechatShareAndAppUpdateFromAPage() {
        // Makes the WeChat package appear installed, so sharing starts its activity.
        installWeChatPackage(WebPage.app)
        val versions = startVersionServer().also { s -> stops += { s.stop() } }
        // The version server offers 9.0.0 for this package, with forceUpdate false.
        versions.setVersion(WebPage.app.packageName, """{"version":"9.0.0","changeLog":"","forceUpdate":false,"downloadPath":"http://127.0.0.1:9/app.apk"}""")
        val page = WebPage.open("https://page.example/a.html")

        assertEquals("XSBridge.Core.callbackJs({id:1, status:true, args:{}})",
            page.post("""{"id":1,"name":"textShareToWx","args":{"text":"来自页面","scene":1}}"""))
        // Drains started activities until it reaches the one in the WeChat package.
        // generateSequence stops at null, so first throws if no such intent was started.
        val wx = generateSequence { shadowOf(WebPage.app).nextStartedActivity }.first { it.component?.packageName == "com.tencent.mm" }
        // The share request is rebuilt from the intent's extras, so its scene and text can be
        // read.
        val req = SendMessageToWX.Req(wx.extras)
        assertEquals(1, req.scene)
        assertEquals("来自页面", (req.message.mediaObject as WXTextObject).text)

        page.post("""{"id":2,"name":"callAppUpdate","args":{}}""")
        var service: android.content.Intent? = null
        // The update service is started asynchronously, so the loop polls until one appears.
        WebPage.await { service = shadowOf(WebPage.app).nextStartedService; service != null }
        assertEquals(UpdateService::class.java.name, service!!.component!!.className)
        assertEquals("9.0.0", service!!.getStringExtra("versionName"))
        // The version server must have been asked about this package by a request whose text
        // starts with the package name.
        assertTrue(versions.requests.toString(), versions.requests.any { it.startsWith(WebPage.app.packageName) })
    }

    /** An image, and a webpage whose thumbnail is plain base64 (no data-URI prefix) shared from a page reach WeChat. */
    @Test
    fun imageAndWebpageShareFromAPage() {
        installWeChatPackage(WebPage.app)
        val png = java.io.File(WebPage.app.cacheDir, "share.png")
        // Writes a 300 by 200 PNG into the cache directory for the image share.
        png.outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val page = WebPage.open("https://page.example/a.html")
        // Returns the next share request sent to WeChat, skipping any other started activities.
        fun sent() = SendMessageToWX.Req(generateSequence { shadowOf(WebPage.app).nextStartedActivity }.first { it.component?.packageName == "com.tencent.mm" }.extras)

        page.post("""{"id":1,"name":"imageShareToWx","args":{"imageUrl":"${png.path}","scene":0}}""")
        assertTrue((sent().message.mediaObject as WXImageObject).imageData.isNotEmpty())
        // a thumbnail as plain base64 (no data-URI prefix), loaded off the main thread
        page.post("""{"id":2,"name":"webpageShareToWx","args":{"title":"标题","webpageUrl":"https://page.example/b","thumbImgBase64":"iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGP438AARAwQCgAt7gX9iz9uhAAAAABJRU5ErkJggg==","scene":0}}""")
        // The webpage share answers only after its thumbnail is loaded, so the test waits for the
        // id 2 callback before reading the intent.
        page.awaitJs("id:2")
        val webpage = sent().message
        assertEquals("https://page.example/b", (webpage.mediaObject as WXWebpageObject).webpageUrl)
        assertTrue(webpage.thumbData.isNotEmpty())
    }
}
