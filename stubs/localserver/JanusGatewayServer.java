// Stand-in for the Janus WebRTC gateway with its SIP plugin (the websocket the platform hands out in
// webrtcSips; a service outside this app): a small local websocket server on 127.0.0.1
// (Java-WebSocket, ephemeral port, subprotocol janus-protocol) that keeps sessions and handles,
// answers the custom "configuration" request, registers the SIP accounts it knows, plays an
// outgoing call (calling, ringing, accepted with an SDP answer to the offer) and hangs up.
package localserver;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

public class JanusGatewayServer extends WebSocketServer {

    private static final String SIP = "janus.plugin.sip";

    private static final class Handle {
        final long session;
        String user;
        long callId;
        boolean inCall;

        Handle(long session) {
            this.session = session;
        }
    }

    private final String apiSecret;
    private final String sipServer = "127.0.0.1";
    private final String sipPort = "5060";
    private final Map<String, String> sipAccounts = new ConcurrentHashMap<>();
    /**
     * Sessions here last until a destroy request or until their socket closes; Janus also drops a
     * session that sends no keepalive within its session timeout, which this stub never does.
     */
    private final Map<Long, WebSocket> sessions = new ConcurrentHashMap<>();
    private final Map<Long, Handle> handles = new ConcurrentHashMap<>();
    /**
     * Session and handle ids count up by one from the low 32 bits of the clock, unlike Janus,
     * which picks random 64-bit ids.
     */
    private final AtomicLong ids = new AtomicLong(System.nanoTime() & 0xffffffffL);
    private final ScheduledExecutorService events = Executors.newSingleThreadScheduledExecutor();
    private final CountDownLatch started = new CountDownLatch(1);
    /** every call request taken (the whole message: body with uri and headers, apisecret, jsep, …) */
    public final List<JSONObject> calls = Collections.synchronizedList(new ArrayList<>());
    /** trickled candidates, "completed" included */
    public final List<JSONObject> candidates = Collections.synchronizedList(new ArrayList<>());

    /** @param apiSecret what a call request's apisecret must be (the platform's secretKey) */
    public JanusGatewayServer(String apiSecret) throws InterruptedException {
        super(new InetSocketAddress("127.0.0.1", 0), Collections.singletonList(new Draft_6455(
                Collections.emptyList(), Arrays.asList(new Protocol("janus-protocol"), new Protocol("")))));
        this.apiSecret = apiSecret;
        setReuseAddr(true);
        // Java-WebSocket's server can drop the write interest of a message sent from another thread
        // while it finishes writing the one before; its pings re-arm it, so such a message waits at
        // most this long
        setConnectionLostTimeout(3);
        start();
        started.await(5, TimeUnit.SECONDS);
    }

    public String url() {
        return "ws://127.0.0.1:" + getPort() + "/janus";
    }

    /** A SIP account (authuser = enterpriseId + exten) and its secret. */
    public void addSipAccount(String authuser, String secret) {
        sipAccounts.put(authuser, secret);
    }

    public void shutdown() throws InterruptedException {
        events.shutdownNow();
        stop(1000);
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        sessions.values().removeIf(c -> c == conn);
        handles.values().removeIf(h -> !sessions.containsKey(h.session));
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        try {
            JSONObject request = new JSONObject(text);
            String tx = request.optString("transaction");
            String verb = request.getString("janus");
            long sessionId = request.optLong("session_id");
            if (!"create".equals(verb) && sessions.get(sessionId) != conn) {
                send(conn, error(tx, 458, "No such session " + sessionId));
                return;
            }
            Handle handle = handles.get(request.optLong("handle_id"));
            if (("message".equals(verb) || "trickle".equals(verb) || "detach".equals(verb))
                    && (handle == null || handle.session != sessionId)) {
                send(conn, error(tx, 459, "No such handle " + request.optLong("handle_id")));
                return;
            }
            switch (verb) {
                case "create":
                    long id = ids.incrementAndGet();
                    sessions.put(id, conn);
                    send(conn, reply("success", tx).put("data", new JSONObject().put("id", id)));
                    break;
                case "keepalive":
                    send(conn, reply("ack", tx).put("session_id", sessionId));
                    break;
                case "attach":
                    if (!SIP.equals(request.optString("plugin"))) {
                        send(conn, error(tx, 460, "No such plugin '" + request.optString("plugin") + "'"));
                        break;
                    }
                    long handleId = ids.incrementAndGet();
                    handles.put(handleId, new Handle(sessionId));
                    send(conn, reply("success", tx).put("session_id", sessionId).put("data", new JSONObject().put("id", handleId)));
                    break;
                case "message":
                    send(conn, reply("ack", tx).put("session_id", sessionId));
                    sip(conn, handle, request.optLong("handle_id"), tx, request);
                    break;
                case "trickle":
                    candidates.add(request.getJSONObject("candidate"));
                    send(conn, reply("ack", tx).put("session_id", sessionId));
                    break;
                case "detach":
                    handles.remove(request.getLong("handle_id"));
                    send(conn, reply("success", tx).put("session_id", sessionId));
                    break;
                case "destroy":
                    sessions.remove(sessionId);
                    handles.values().removeIf(h -> h.session == sessionId);
                    send(conn, reply("success", tx).put("session_id", sessionId));
                    break;
                default:
                    send(conn, error(tx, 453, "Unknown request '" + verb + "'"));
            }
        } catch (JSONException e) {
            send(conn, "{\"janus\":\"error\",\"error\":{\"code\":454,\"reason\":\"JSON error: " + e.getMessage().replace("\"", "'") + "\"}}");
        }
    }

    /** The SIP plugin: answers come as events of the handle, in order. */
    private void sip(WebSocket conn, Handle h, long handleId, String tx, JSONObject request) throws JSONException {
        JSONObject body = request.getJSONObject("body");
        String server = sipServer + ":" + sipPort;
        switch (body.optString("request")) {
            case "configuration":
                event(conn, h, handleId, tx, 0, new JSONObject().put("event", "configuration")
                        .put("turnserver", "turn:" + sipServer + ":3478").put("turnserver_account", "janus")
                        .put("turnserver_passwd", apiSecret).put("sip_server", sipServer).put("sip_server_port", sipPort), null);
                break;
            case "register":
                String user = body.optString("authuser");
                event(conn, h, handleId, tx, 0, new JSONObject().put("event", "registering"), null);
                boolean ok = sipAccounts.containsKey(user) && sipAccounts.get(user).equals(body.optString("secret"))
                        && ("sip:" + server).equals(body.optString("proxy"))
                        && ("sip:" + user + "@" + server).equals(body.optString("username"));
                h.user = ok ? user : null;
                event(conn, h, handleId, tx, 50, ok ? new JSONObject().put("event", "registered").put("username", user)
                        : new JSONObject().put("event", "registration_failed").put("code", 403).put("reason", "Forbidden"), null);
                break;
            case "call":
                JSONObject jsep = request.optJSONObject("jsep");
                String uri = body.optString("uri");
                // Only call requests have their apisecret checked here, inside the message, and
                // they also need an enterprise_id that prefixes the registered user; Janus checks
                // apisecret at the top level of every request when one is configured, and ignores
                // enterprise_id.
                if (h.user == null) {
                    sipError(conn, h, handleId, tx, 449, "Wrong state (register first)");
                } else if (h.inCall) {
                    sipError(conn, h, handleId, tx, 449, "Wrong state (already in a call?)");
                } else if (!apiSecret.equals(request.optString("apisecret"))
                        || !h.user.startsWith(request.optString("enterprise_id", "-"))) {
                    sipError(conn, h, handleId, tx, 403, "Unauthorized request (wrong or missing secret/token)");
                } else if (!uri.startsWith("sip:") || !uri.endsWith("@" + server)) {
                    sipError(conn, h, handleId, tx, 446, "Invalid user address (" + uri + ")");
                } else if (jsep == null || !"offer".equals(jsep.optString("type")) || !jsep.optString("sdp").contains("m=audio")) {
                    sipError(conn, h, handleId, tx, 443, "Missing SDP offer with audio");
                } else {
                    calls.add(request);
                    h.inCall = true;
                    long callId = ++h.callId;
                    event(conn, h, handleId, tx, 0, new JSONObject().put("event", "calling").put("call_id", "c" + callId), null);
                    // Ringing at 100 ms and acceptance at 200 ms are played on a timer with no SIP
                    // peer; in Janus these events follow the callee's real responses.
                    event(conn, h, handleId, null, 100, new JSONObject().put("event", "ringing"), null, callId);
                    event(conn, h, handleId, null, 200, new JSONObject().put("event", "accepted").put("username", uri),
                            new JSONObject().put("type", "answer").put("sdp", answer(jsep.getString("sdp"))), callId);
                }
                break;
            case "hangup":
                if (!h.inCall) {
                    sipError(conn, h, handleId, tx, 449, "Wrong state (not in a call?)");
                    break;
                }
                h.inCall = false;
                h.callId++;
                event(conn, h, handleId, tx, 0, new JSONObject().put("event", "hangingup"), null);
                event(conn, h, handleId, null, 20, new JSONObject().put("event", "hangup").put("code", 200).put("reason", "Session Terminated"), null);
                break;
            default:
                sipError(conn, h, handleId, tx, 442, "Unknown request (" + body.optString("request") + ")");
        }
    }

    /** The audio answer: the offer's first codec, our own ICE and a host candidate. */
    private static String answer(String offer) {
        String codec = "0";
        String rtpmap = "a=rtpmap:0 PCMU/8000";
        for (String line : offer.split("\r\n")) {
            if (line.startsWith("m=audio ")) codec = line.split(" ")[3];
        }
        for (String line : offer.split("\r\n")) {
            if (line.startsWith("a=rtpmap:" + codec + " ")) rtpmap = line;
        }
        // The answer carries no a=fingerprint and has fixed ICE credentials and a fixed candidate,
        // so no DTLS or media session can be set up with it, unlike the SDP Janus builds.
        return "v=0\r\no=- " + System.nanoTime() + " 1 IN IP4 127.0.0.1\r\ns=Janus stand-in\r\nt=0 0\r\n"
                + "m=audio 40000 UDP/TLS/RTP/SAVPF " + codec + "\r\nc=IN IP4 127.0.0.1\r\na=mid:0\r\na=sendrecv\r\n"
                + "a=rtcp-mux\r\n" + rtpmap + "\r\na=ice-ufrag:jns1\r\na=ice-pwd:janusstandinicepassword\r\n"
                + "a=setup:active\r\na=candidate:1 1 udp 2013266431 127.0.0.1 40000 typ host\r\na=end-of-candidates\r\n";
    }

    private void sipError(WebSocket conn, Handle h, long handleId, String tx, int code, String error) throws JSONException {
        JSONObject event = pluginEvent(h, handleId, tx,
                new JSONObject().put("sip", "event").put("error_code", code).put("error", error), null);
        events.schedule(() -> send(conn, event), 0, TimeUnit.MILLISECONDS);
    }

    private void event(WebSocket conn, Handle h, long handleId, String tx, long delayMs, JSONObject result, JSONObject jsep)
            throws JSONException {
        event(conn, h, handleId, tx, delayMs, result, jsep, -1);
    }

    /** With a callId, the event is dropped if that call has ended meanwhile. */
    private void event(WebSocket conn, Handle h, long handleId, String tx, long delayMs, JSONObject result, JSONObject jsep,
                       long callId) throws JSONException {
        JSONObject event = pluginEvent(h, handleId, tx, new JSONObject().put("sip", "event").put("result", result), jsep);
        events.schedule(() -> {
            if (callId < 0 || (h.callId == callId && h.inCall)) send(conn, event);
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    private static JSONObject pluginEvent(Handle h, long handleId, String tx, JSONObject data, JSONObject jsep) throws JSONException {
        JSONObject event = reply("event", tx).put("session_id", h.session).put("sender", handleId)
                .put("plugindata", new JSONObject().put("plugin", SIP).put("data", data));
        return jsep == null ? event : event.put("jsep", jsep);
    }

    private static JSONObject reply(String janus, String tx) throws JSONException {
        JSONObject reply = new JSONObject().put("janus", janus);
        return tx == null ? reply : reply.put("transaction", tx);
    }

    private static JSONObject error(String tx, int code, String reason) throws JSONException {
        return reply("error", tx).put("error", new JSONObject().put("code", code).put("reason", reason));
    }

    private static void send(WebSocket conn, Object message) {
        if (conn.isOpen()) conn.send(message.toString());
    }
}
