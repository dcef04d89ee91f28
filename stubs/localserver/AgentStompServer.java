// Stand-in for the agent websocket (STOMP 1.1 over SockJS's websocket framing; the websocketUrl the
// platform hands out at login; a service outside this app): a small local websocket server on
// 127.0.0.1 (Java-WebSocket, ephemeral port) that lets in the agent whose login token it is, answers
// CONNECT, SUBSCRIBE, the login and ping SENDs, and can kick an agent out.
package localserver;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AgentStompServer extends WebSocketServer {

    private static final class Client {
        final PlatformServer.Agent agent;
        String subscription;
        boolean loggedIn;

        Client(PlatformServer.Agent agent) {
            this.agent = agent;
        }
    }

    private final PlatformServer platform;
    private final Map<WebSocket, Client> clients = new ConcurrentHashMap<>();
    private final AtomicInteger messageIds = new AtomicInteger();
    private final CountDownLatch started = new CountDownLatch(1);
    /** "COMMAND destination" of every frame taken, in order */
    public final List<String> frames = Collections.synchronizedList(new ArrayList<>());

    /** Tokens are the ones the platform gave at login. */
    public AgentStompServer(PlatformServer platform) throws InterruptedException {
        this(platform, 0);
    }

    /** On a given port, as a server that comes back at its address after being down (0: any free port). */
    public AgentStompServer(PlatformServer platform, int port) throws InterruptedException {
        super(new InetSocketAddress("127.0.0.1", port));
        this.platform = platform;
        setReuseAddr(true);
        // Java-WebSocket's server can drop the write interest of a message sent from another thread
        // while it finishes writing the one before; its pings re-arm it, so such a message waits at
        // most this long
        setConnectionLostTimeout(3);
        start();
        started.await(5, TimeUnit.SECONDS);
    }

    public String url() {
        return "ws://127.0.0.1:" + getPort() + "/agent/websocket";
    }

    /** True while the agent with this cno is connected and logged in. */
    public boolean isOnline(String cno) {
        for (Client c : clients.values()) {
            if (c.loggedIn && c.agent.cno.equals(cno)) return true;
        }
        return false;
    }

    /** Tells the agent's connections they are kicked out; false if the agent is not connected. */
    public boolean kickOut(String cno) {
        boolean found = false;
        for (Map.Entry<WebSocket, Client> e : clients.entrySet()) {
            if (e.getValue().agent.cno.equals(cno)) {
                message(e.getKey(), e.getValue(), "{\"event\":\"kickout\",\"cno\":\"" + cno + "\",\"reason\":\"座席在其他地方登录\"}");
                found = true;
            }
        }
        return found;
    }

    public void shutdown() throws InterruptedException {
        stop(1000);
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String token = null;
        String query = URI.create(handshake.getResourceDescriptor()).getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("token=")) token = pair.substring(6);
        }
        PlatformServer.Agent agent = platform.agentOfToken(token);
        if (agent == null) {
            conn.close(CloseFrame.POLICY_VALIDATION, "not logged in");
            return;
        }
        clients.put(conn, new Client(agent));
        conn.send("o");
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        clients.remove(conn);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    /** Client frames: a JSON array of STOMP frames. */
    @Override
    public void onMessage(WebSocket conn, String text) {
        Client client = clients.get(conn);
        if (client == null) return;
        try {
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length(); i++) {
                stomp(conn, client, array.getString(i));
            }
        } catch (JSONException e) {
            conn.close(CloseFrame.UNEXPECTED_CONDITION, "broken message");
        }
    }

    private void stomp(WebSocket conn, Client client, String frame) throws JSONException {
        int headEnd = frame.indexOf("\n\n");
        int nul = frame.lastIndexOf('\u0000');
        if (headEnd < 0 || nul < headEnd) {
            error(conn, "incomplete frame");
            return;
        }
        String[] head = frame.substring(0, headEnd).split("\n");
        Map<String, String> headers = new HashMap<>();
        for (int i = 1; i < head.length; i++) {
            int colon = head[i].indexOf(':');
            if (colon > 0) headers.put(head[i].substring(0, colon), head[i].substring(colon + 1));
        }
        String body = frame.substring(headEnd + 2, nul);
        String destination = headers.get("destination");
        frames.add(head[0] + (destination == null ? "" : " " + destination));
        String length = headers.get("content-length");
        if (length != null && Integer.parseInt(length) != body.getBytes(StandardCharsets.UTF_8).length) {
            // a broker reads exactly content-length octets; a frame that says otherwise is not whole
            error(conn, "content-length " + length + " does not match the body");
            return;
        }
        switch (head[0]) {
            case "CONNECT":
                send(conn, "CONNECTED\nversion:1.1\nheart-beat:0,0\n\n\u0000");
                break;
            case "SUBSCRIBE":
                if ("/user/agent".equals(destination)) client.subscription = headers.get("id");
                break;
            case "SEND":
                JSONObject json = new JSONObject(body);
                if ("/app/agent/handle/login".equals(destination)) {
                    client.loggedIn = client.agent.cno.equals(json.optString("cno"))
                            && client.agent.enterpriseId.equals(String.valueOf(json.opt("enterpriseId")));
                    message(conn, client, client.loggedIn ? "{\"code\":0,\"reqType\":\"login\",\"msg\":\"登录成功\"}"
                            : "{\"code\":1,\"reqType\":\"login\",\"msg\":\"座席信息不匹配\"}");
                } else if ("/app/agent/handle/ping".equals(destination) && client.loggedIn) {
                    message(conn, client, "{\"code\":0,\"reqType\":\"ping\"}");
                }
                break;
            case "DISCONNECT":
                conn.close();
                break;
            default:
                error(conn, "unknown command " + head[0]);
        }
    }

    private void message(WebSocket conn, Client client, String body) {
        if (client.subscription == null) return;
        send(conn, "MESSAGE\ndestination:/user/agent\nsubscription:" + client.subscription + "\nmessage-id:"
                + messageIds.incrementAndGet() + "\ncontent-length:" + body.getBytes(StandardCharsets.UTF_8).length
                + "\n\n" + body + "\u0000");
    }

    private void error(WebSocket conn, String message) {
        send(conn, "ERROR\nmessage:" + message + "\n\n\u0000");
        conn.close(CloseFrame.PROTOCOL_ERROR, message);
    }

    /** SockJS: a["<frame as a JSON string>"] */
    private static void send(WebSocket conn, String frame) {
        if (conn.isOpen()) conn.send("a[" + JSONObject.quote(frame) + "]");
    }
}
