// Stand-in for the VoIP platform's HTTP API (the `platform` URL a page passes to loginGartaRel; a
// service outside this app): a small local server on 127.0.0.1 (com.sun.net.httpserver, ephemeral
// port) that checks the md5 signs the client computes, authenticates agents, sends and confirms
// voice codes, tracks who is logged in, logs out and binds AXB numbers.
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlatformServer {

    /** An agent account of an enterprise. */
    public static final class Agent {
        public final String enterpriseId, crmId, password, cno, exten, extenPassword, tel;
        /** when set, login needs a voice code sent to the bound phone */
        public boolean telVerify;
        /** the voice code last sent, until confirmed */
        public volatile String voiceCode;
        volatile String token;

        Agent(String enterpriseId, String crmId, String password, String cno, String exten, String extenPassword, String tel) {
            this.enterpriseId = enterpriseId;
            this.crmId = crmId;
            this.password = password;
            this.cno = cno;
            this.exten = exten;
            this.extenPassword = extenPassword;
            this.tel = tel;
        }
    }

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Agent> agents = new ConcurrentHashMap<>();
    private final Map<String, Agent> tokens = new ConcurrentHashMap<>();
    private final String secretKey;
    private final String janusUrl;
    private final String xNumber;
    private volatile String agentWebsocketUrl;

    /**
     * @param secretKey the enterprise's gateway api secret handed to logged-in agents
     * @param janusUrl  the Janus gateway websocket handed out in webrtcSips
     * @param xNumber   the middle number (X) AXB calls are bound to
     */
    public PlatformServer(String secretKey, String janusUrl, String xNumber) throws IOException {
        this.secretKey = secretKey;
        this.janusUrl = janusUrl;
        this.xNumber = xNumber;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/interface/v10/", this::serve);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The agent websocket handed out at login. */
    public void setAgentWebsocketUrl(String url) {
        agentWebsocketUrl = url;
    }

    public Agent addAgent(String enterpriseId, String crmId, String password, String cno, String exten, String extenPassword, String tel) {
        Agent agent = new Agent(enterpriseId, crmId, password, cno, exten, extenPassword, tel);
        agents.put(enterpriseId + "/" + crmId, agent);
        return agent;
    }

    /** The logged-in agent a login token belongs to, or null. */
    public Agent agentOfToken(String token) {
        return token == null ? null : tokens.get(token);
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        JSONObject reply;
        try {
            String path = exchange.getRequestURI().getPath().substring("/interface/v10".length());
            reply = answer(path, query(exchange.getRequestURI().getRawQuery()));
        } catch (Exception e) {
            reply = fail(String.valueOf(e));
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject answer(String path, Map<String, String> q) throws JSONException {
        Agent agent = agents.get(q.get("enterpriseId") + "/" + q.get("crmId"));
        if (agent == null) return fail("账号不存在");
        long timestamp = Long.parseLong(q.get("timestamp"));
        if (Math.abs(System.currentTimeMillis() / 1000 - timestamp) > 300) return fail("请求已过期");
        // the client signs with md5(eid + crmId + timestamp + md5(password))
        if (!md5(agent.enterpriseId + agent.crmId + timestamp + md5(agent.password)).equals(q.get("sign"))) {
            return fail("签名错误");
        }
        switch (path) {
            case "/app/authenticate":
                if (!md5(agent.password).equals(q.get("password"))) return fail("密码错误");
                String exten = q.get("extenNumber");
                if (exten != null && !exten.equals(agent.exten)) return fail("分机号不存在");
                return ok(loginData(agent, !agent.telVerify));
            case "/agentTel/verification":
                if (!agent.cno.equals(q.get("cno"))) return fail("座席号不匹配");
                agent.voiceCode = String.format("%04d", random.nextInt(10000)); // read out to q.get("tel")
                return ok(null);
            case "/agentTel/confirmed":
                if (agent.voiceCode == null || !agent.voiceCode.equals(q.get("code"))) return fail("验证码错误");
                agent.voiceCode = null;
                return ok(loginData(agent, true));
            case "/agent/logout":
                if (!agent.cno.equals(q.get("cno"))) return fail("座席号不匹配");
                if (agent.token != null) tokens.remove(agent.token);
                agent.token = null;
                return ok(null);
            case "/axb/bindNumber":
                if (agent.token == null) return fail("座席未登录");
                String telB = q.get("telB");
                if (telB == null || telB.isEmpty()) return fail("缺少客户号码");
                return ok(new JSONObject().put("telA", agent.tel).put("telX", xNumber));
            default:
                return fail("接口不存在: " + path);
        }
    }

    /** What authenticate/confirmed return; a login also gets a token for the agent websocket. */
    private JSONObject loginData(Agent agent, boolean login) throws JSONException {
        JSONObject data = new JSONObject()
                .put("enterpriseId", agent.enterpriseId)
                .put("cno", agent.cno)
                .put("exten", agent.exten)
                .put("extenPassword", agent.extenPassword)
                .put("secretKey", secretKey)
                .put("isTelVerify", login ? "0" : "1")
                .put("webrtcSips", new JSONArray().put(new JSONObject().put("url", janusUrl)))
                .put("audioParams", new JSONObject().put("googEchoCancellation", "true").put("googAutoGainControl", "true")
                        .put("googHighpassFilter", "true").put("googNoiseSuppression", "true"));
        if (login) {
            if (agent.token != null) tokens.remove(agent.token);
            agent.token = new java.math.BigInteger(128, random).toString(16);
            tokens.put(agent.token, agent);
            data.put("cookieName", "AGENT_TOKEN").put("cookieValue", agent.token).put("websocketUrl", agentWebsocketUrl);
        }
        return data;
    }

    private static JSONObject ok(JSONObject data) throws JSONException {
        JSONObject reply = new JSONObject().put("result", "0").put("description", "success");
        return data == null ? reply : reply.put("data", data);
    }

    private static JSONObject fail(String description) {
        try {
            return new JSONObject().put("result", "1").put("description", description);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> q = new HashMap<>();
        if (rawQuery == null) return q;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
