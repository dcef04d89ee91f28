package com.braranor.web_container

import android.app.Application
import android.provider.Settings
import com.ixmeto.xs_push_plugin.XsPush
import localserver.PushReportServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J26: push registration against the local push service; VoIP, WeChat and update reach the host's special actions. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ServicesActionsTest {

    private lateinit var calls: MutableList<String>
    private lateinit var server: PushReportServer

    @Before
    fun setUp() {
        calls = WebPage.initApp()
        Settings.System.putString(WebPage.app.contentResolver, Settings.Secure.ANDROID_ID, "android-id-1")
        XsPush::class.java.getDeclaredField("init").apply { isAccessible = true }.setBoolean(XsPush.instance, false)
        server = PushReportServer.start()
    }

    @After
    fun tearDown() {
        WebPage.closeAll()
        server.close()
    }

    private fun await(requests: Int) {
        assertTrue(server.awaitRequests(requests, 5000))
        WebPage.idle()
    }

    @Test
    fun pushDeviceAndUserBinding() {
        val page = WebPage.open("https://page.example/a.html")
        // before initMessagePush nothing is bound
        page.post("""{"id":1,"name":"bindMessageUser","args":{"userId":"u1","bizType":"staff","token":"t1"}}""")
        page.post("""{"id":2,"name":"initMessagePush","args":{"pushAppId":"app-1","appVersion":"1.0.0","deviceId":"device-2","baseUrl":"${server.baseUrl()}"}}""")
        await(1)
        assertEquals("app-1", server.device("device-2")["pushAppId"])
        page.post("""{"id":3,"name":"bindMessageUser","args":{"userId":"u1","bizType":"staff","token":"t1"}}""")
        await(2)
        assertEquals("u1", server.binding("device-2")["userId"])
        page.post("""{"id":4,"name":"unBindMessageUser","args":{}}""")
        await(3)
        assertNull(server.binding("device-2"))
    }

    @Test
    fun voipWechatAndUpdateReachTheSpecialActions() {
        val page = WebPage.open("https://page.example/a.html")
        assertEquals("XSBridge.Core.callbackJs({id:1, status:true, args:{\"code\":200}})",
            page.post("""{"id":1,"name":"loginGartaRel","args":{"platform":"p","crmId":"c"}}"""))
        assertEquals("XSBridge.Core.callbackJs({id:2, status:false, args:{\"code\":401}})",
            page.post("""{"id":2,"name":"loginGartaRelMD5","args":{"platform":"p"}}"""))
        listOf("callGartaRel" to """{"number":"10086"}""", "hangupGartaRel" to "{}", "logoutGartaRel" to "{}",
            "callAppUpdate" to "{}", "openWxMiniProgram" to """{"userName":"gh_1","path":"/p","type":0}""",
            "textShareToWx" to """{"text":"hi","scene":0}""", "requestWxPay" to """{"payChannel":"WXPAY"}"""
        ).forEachIndexed { i, (name, args) ->
            assertEquals("XSBridge.Core.callbackJs({id:${i + 3}, status:true, args:{}})",
                page.post("""{"id":${i + 3},"name":"$name","args":$args}"""))
        }
        assertEquals(listOf("""loginGartaRel:{"platform":"p","crmId":"c"}""", """loginGartaRelMD5:{"platform":"p"}""",
            """callGartaRel:{"number":"10086"}""", "hangupGartaRel:{}", "loginOutGartaRel:{}", "callAppUpdate:{}",
            """openWxMiniProgram:{"userName":"gh_1","path":"\/p","type":0}""", """textShareToWx:{"text":"hi","scene":0}""",
            """requestWxPay:{"payChannel":"WXPAY"}"""), calls)
    }
}
