/*
 * Drives the plugin facade end to end against a local platform, Janus gateway and agent STOMP
 * server, which setUp rebuilds for every test along with one registered agent and its SIP account.
 * The tests log in through the facade, place or end calls, and then check what the servers
 * recorded or what the facade reported. Reported events arrive through the listener set in setUp
 * and are kept in events as name/value pairs; agent-channel messages are kept in incoming. The
 * facade answers on background threads and the main looper, so asynchronous outcomes are polled
 * with await, which idles the Robolectric main looper until a condition holds. tearDown hangs up
 * and logs out before the servers are stopped.
 */
package gartarel.plugin

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.koushikdutta.async.AsyncServer
import com.sytenix.janussdk.bean.LoginResultBean
import com.sytenix.janussdk.enums.ResultCode
import com.sytenix.janussdk.plugin.GartaRel
import com.sytenix.janussdk.watch.HttpParameterUtils
import localserver.AgentStompServer
import localserver.JanusGatewayServer
import localserver.PlatformServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

/** The VoIP jobs through the facade the app calls, against the local platform, gateway and agent servers. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GartaRelPluginTest {

    private lateinit var gateway: JanusGatewayServer
    private lateinit var platform: PlatformServer
    /**
     * Replaced in the middle of a test when the agent server is restarted on its old port.
     */
    private lateinit var agentWs: AgentStompServer
    /**
     * Each entry of every map the facade reports becomes one pair, so names() lists the events in
     * the order they arrived.
     */
    private val events = mutableListOf<Pair<String, Any>>()
    /**
     * Strings such as "onMessage:..." or "onError:..." from the agent channel listener.
     */
    private val incoming = mutableListOf<Any>()

    @Before
    fun setUp() {
        gateway = JanusGatewayServer("api-secret")
        // The gateway and the platform share the API secret. The third argument reappears, with a
        // leading 0, as the middle number of an AXB call.
        platform = PlatformServer("api-secret", gateway.url(), "02188880000")
        agentWs = AgentStompServer(platform)
        // The agent server exists only after the platform, so the platform learns its URL
        // afterwards.
        platform.setAgentWebsocketUrl(agentWs.url())
        // Enterprise 1234567, user crm01, agent number 0001 and extension 8001. The SIP account
        // below, 12345678001, is the enterprise id followed by the extension.
        platform.addAgent("1234567", "crm01", "pass123", "0001", "8001", "sip-secret", "13800000000")
        gateway.addSipAccount("12345678001", "sip-secret")
        val app = ApplicationProvider.getApplicationContext<Application>()
        GartaRelPlugin.setEventListener { map -> map.forEach { events.add(it.key to it.value) } }
        GartaRelPlugin.init(app)
        GartaRelPlugin.setIncomingMessageListener(app) { incoming.add(it) }
    }

    @After
    fun tearDown() {
        // The looper is idled so that work posted by hangup and logout runs before the servers go
        // away.
        GartaRelPlugin.hangup()
        GartaRelPlugin.logout()
        ShadowLooper.idleMainLooper()
        agentWs.shutdown()
        gateway.shutdown()
        platform.stop()
    }

    @Test
    fun loginSucceedsAndTheAgentChannelReportsItsLogin() {
        val result = login("pass123")
        assertEquals(ResultCode.SUCCESS.code, result?.code)
        assertEquals("0001", result?.userCno)
        // The agent channel's greeting comes after the login result, so it is awaited separately.
        await { incoming.isNotEmpty() }
        assertEquals("onMessage:登陆成功", incoming[0])
        assertTrue(agentWs.isOnline("0001"))
    }

    @Test
    fun agentChannelConnectsOnceItsServerIsUpAgain() {
        // The port is kept so that a new server can listen where the client will reconnect.
        val port = agentWs.port
        agentWs.shutdown()
        login("pass123")
        // Waits for both the reported connect error and the logged close, so the reconnect below
        // starts from a closed channel.
        await { "onError:web client connect error" in incoming && logged("IncomingWebSocketMessenger onClose") }
        agentWs = AgentStompServer(platform, port)
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS) // the heartbeat's reconnect
        await { agentWs.isOnline("0001") }
    }

    @Test
    fun pingOfAnEightDigitEnterpriseIsAnswered() {
        // A second enterprise with an eight-digit id. The ping is then found in the Robolectric
        // log, where its JSON appears with escaped quotes.
        platform.addAgent("12345678", "crm01", "pass123", "0001", "8001", "sip-secret", "13800000000")
        login("pass123", eid = "12345678")
        await { agentWs.isOnline("0001") }
        await { logged("reqType\\\":\\\"ping") }
    }

    @Test
    fun wrongPasswordFailsOnTheSign() {
        // The platform refuses the signature built from the wrong password, and its message comes
        // back unchanged in the result.
        val result = login("wrong")
        assertEquals(ResultCode.AUTHENTICATE_FAILED.code, result?.code)
        assertEquals("签名错误", result?.message)
    }

    @Test
    fun md5LoginThenAxbCallGoesToTheMiddleNumber() {
        // Lower-case hex digest of the password, two digits per byte, which the MD5 login sends
        // instead of the plain password.
        val md5 = MessageDigest.getInstance("MD5").digest("pass123".toByteArray())
            .joinToString("") { "%02x".format(it) }
        assertEquals(ResultCode.SUCCESS.code, login(md5, md5Login = true, telExplicit = true)?.code)
        GartaRelPlugin.call("021000", "13900000000", "req-axb")
        await { gateway.calls.isNotEmpty() }
        val body = gateway.calls[0].getJSONObject("body")
        // With the explicit tel flag, the call is dialled to the platform's number 02188880000
        // with a leading 0. The callee travels in the B header and the agent's own phone in the A
        // header.
        assertEquals("sip:002188880000@127.0.0.1:5060", body.getString("uri"))
        assertEquals("13900000000", body.getJSONObject("headers").getString("P-Sytenix-Tel-B"))
        assertEquals("13800000000", body.getJSONObject("headers").getString("P-Sytenix-Tel-A"))
    }

    @Test
    fun callRegistersRingsAndIsAcceptedWithMediaStats() {
        login("pass123")
        // The padded callee must reach the URI trimmed and prefixed with 0.
        GartaRelPlugin.call("021000", " 13900000000 ", "req-1")
        await { "accepted" in names() }
        // The exact order of the states, from session creation to the answer.
        assertEquals(listOf("createdSession", "registered", "calling", "ringing", "accepted"), names())
        val call = gateway.calls[0]
        assertEquals("api-secret", call.getString("apisecret"))
        assertEquals("sip:013900000000@127.0.0.1:5060", call.getJSONObject("body").getString("uri"))
        val headers = call.getJSONObject("body").getJSONObject("headers")
        assertEquals("0001", headers.getString("P-Sytenix-Bind-CNO"))
        assertEquals("021000", headers.getString("P-Sytenix-obClid"))
        assertEquals("req-1", headers.getString("P-Sytenix-Request-Unique-Id"))
        // At least one trickle message marked completed reached the gateway.
        assertTrue(gateway.candidates.any { it.optBoolean("completed") })
        await { "mediaStatInfo" in names() }
        assertTrue(events.first { it.first == "mediaStatInfo" }.second.toString().contains("outbound-rtp"))
    }

    @Test
    fun hangupEndsTheCallAndANewCallCanStart() {
        login("pass123")
        GartaRelPlugin.call("021000", "13900000000", "req-1")
        await { "accepted" in names() }
        GartaRelPlugin.hangup()
        await { "hangup" in names() }
        events.clear()
        // A call started after hangup must not be reported as a repeat.
        GartaRelPlugin.call("021000", "13900000001", "req-2")
        await { "accepted" in names() }
        assertFalse("repeatCall" in names())
    }

    @Test
    fun secondCallDuringACallIsRefused() {
        login("pass123")
        GartaRelPlugin.call("021000", "13900000000", "req-1")
        // Placed without waiting, so the first call is still in progress.
        GartaRelPlugin.call("021000", "13900000001", "req-2")
        await { "repeatCall" in names() }
        assertEquals("正在通话中，不能重复呼叫", events.first { it.first == "repeatCall" }.second)
    }

    @Test
    fun callRefusedForAReservedFieldCanStillBeMuted() {
        login("pass123")
        // Calls the SDK directly, which takes the two numbers in the opposite order from the
        // facade. The extra map uses obClid, a name the facade itself puts into a header, so the
        // call is refused before any request reaches the gateway; muting afterwards must still
        // work.
        GartaRel.getInstance().call("13900000000", "021000", "req-1", mapOf("obClid" to "x"))
        await { "paramsKeyUsed" in names() }
        GartaRel.getInstance().setMicrophoneMute(true)
        assertTrue(gateway.calls.isEmpty())
    }

    @Test
    fun registrationFailureReachesThePage() {
        // Changes the account's secret, so the gateway refuses the registration.
        gateway.addSipAccount("12345678001", "another-secret")
        login("pass123")
        GartaRelPlugin.call("021000", "13900000000", "req-1")
        await { "registration_failed" in names() }
        assertTrue(gateway.calls.isEmpty())
    }

    @Test
    fun logoutLeavesTheAgentChannelAndStopsCalls() {
        login("pass123")
        await { agentWs.isOnline("0001") }
        GartaRelPlugin.logout()
        await { !agentWs.isOnline("0001") }
        assertFalse(GartaRel.getInstance().loginStatusFromSp)
        GartaRelPlugin.call("021000", "13900000000", "req-1")
        // Nothing can be awaited when nothing should happen. The sleep and idle give any wrongly
        // started call time to show up.
        Thread.sleep(300)
        ShadowLooper.idleMainLooper()
        assertTrue(events.isEmpty() && gateway.calls.isEmpty())
    }

    @Test
    fun kickOutReachesThePageAndClosesTheAgentChannel() {
        login("pass123")
        await { agentWs.isOnline("0001") }
        assertTrue(agentWs.kickOut("0001"))
        // The kick-out notice arrives through the listener before the server drops the agent.
        await { incoming.any { it.toString().startsWith("onWebSocketMessage:") } }
        assertTrue(incoming.last().toString().contains("kickout"))
        await { !agentWs.isOnline("0001") }
    }

    @Test
    fun parametersComeBackSortedAndEncoded() {
        // Keys come back lower-cased and sorted, and the space is form-encoded: "A" becomes "a",
        // and "x y" becomes "x+y".
        val map = HttpParameterUtils.formatUrlGetMap(mapOf("b" to "x y", "A" to "1"), true, true)
        assertEquals(listOf("a" to "1", "b" to "x+y"), map.toList())
    }

    private fun names() = events.map { it.first }

    private fun logged(text: String) = ShadowLog.getLogs().any { it.msg.contains(text) }

    /**
     * Runs a login through either facade entry and blocks through await until the completion
     * callback fires. The result is null if the callback passed null.
     */
    private fun login(password: String, md5Login: Boolean = false, telExplicit: Boolean = false, eid: String = "1234567"): LoginResultBean? {
        var result: LoginResultBean? = null
        var done = false
        val onNext = { bean: LoginResultBean? -> result = bean; done = true }
        if (md5Login) {
            GartaRelPlugin.loginGartaRelMD5(platform.url(), eid, "crm01", password, "13800000000", "坐席一", telExplicit, "8001", {}, onNext)
        } else {
            GartaRelPlugin.loginGartaRel(platform.url(), eid, "crm01", password, "13800000000", "坐席一", telExplicit, "8001", {}, onNext)
        }
        await { done }
        return result
    }

    /**
     * Fails with an IllegalStateException listing events, incoming messages and the last 40 log
     * lines once timeoutMs passes without the condition holding.
     */
    private fun await(timeoutMs: Long = 15000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        // With the 10 ms sleep plus idling time, every 50th round (at most about twice a second)
        // posts an empty task to the default AsyncServer.
        var rounds = 0
        while (!condition()) {
            check(System.currentTimeMillis() < end) {
                "timed out; events=$events incoming=$incoming\n" +
                    ShadowLog.getLogs().takeLast(40).joinToString("\n") { "${it.tag}: ${it.msg}" }
            }
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
            // AndroidAsync 3.1.0 can lose the selector wakeup of a queued request (a selectNow() right
            // after it clears it) on a busy machine; the request then waits for the next socket event.
            if (++rounds % 50 == 0) AsyncServer.getDefault().post {}
        }
    }
}
