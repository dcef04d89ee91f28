// Stand-in for the push report service (the push backend the push plug-in reports to; not part of this
// repository): a small local server on 127.0.0.1, on a free port. It takes the JSON POSTs the app sends to
// <baseUrl>report/device, report/device/bind, report/device/unbind and report/message/event, and keeps the
// registered devices, the user bound to each device and the message events (receipts). Reached through
// initPushSDK's baseUrl.
package localserver;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PushReportServer implements Closeable {

    private final Gson gson = new Gson();
    private final HttpServer server;
    private final Map<String, Map<String, Object>> devices = new HashMap<>();
    private final Map<String, Map<String, Object>> bindings = new HashMap<>();
    private final List<Map<String, Object>> events = new ArrayList<>();
    private int requests;

    private PushReportServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static PushReportServer start() throws IOException {
        return new PushReportServer();
    }

    /** The baseUrl to hand to initPushSDK, with its closing slash. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The last registration of the device, or null. */
    public synchronized Map<String, Object> device(String deviceId) {
        return devices.get(deviceId);
    }

    /** The user bound to the device (userId, bizType, token, pushAppId), or null. */
    public synchronized Map<String, Object> binding(String deviceId) {
        return bindings.get(deviceId);
    }

    public synchronized List<Map<String, Object>> events() {
        return new ArrayList<>(events);
    }

    /** Waits until {@code count} requests have been handled in all; false on timeout. */
    public synchronized boolean awaitRequests(int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (requests < count) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            wait(left);
        }
        return true;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, Object> answer;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                answer = reply(405, "POST only");
            } else {
                Map<String, Object> body = readJson(exchange.getRequestBody());
                answer = body == null ? reply(400, "body is not a JSON object")
                        : route(exchange.getRequestURI().getPath(), body);
            }
        } catch (JsonSyntaxException e) {
            answer = reply(400, "body is not JSON");
        }
        byte[] bytes = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders((Integer) answer.get("code"), bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        synchronized (this) {
            requests++;
            notifyAll();
        }
    }

    private synchronized Map<String, Object> route(String path, Map<String, Object> body) {
        Object deviceId = body.get("deviceId");
        if (deviceId == null || deviceId.toString().isEmpty()) {
            return reply(400, "deviceId is required");
        }
        String id = deviceId.toString();
        if (path.endsWith("/report/device")) {
            if (body.get("pushAppId") == null) {
                return reply(400, "pushAppId is required");
            }
            devices.put(id, body);
            return reply(200, "registered");
        } else if (path.endsWith("/report/device/bind")) {
            if (body.get("userId") == null) {
                return reply(400, "userId is required");
            }
            bindings.put(id, body);
            return reply(200, "bound");
        } else if (path.endsWith("/report/device/unbind")) {
            Map<String, Object> bound = bindings.get(id);
            if (bound == null || !bound.get("userId").equals(body.get("userId"))) {
                return reply(404, "user is not bound to this device");
            }
            bindings.remove(id);
            return reply(200, "unbound");
        } else if (path.endsWith("/report/message/event")) {
            if (body.get("action") == null) {
                return reply(400, "action is required");
            }
            events.add(body);
            return reply(200, "recorded");
        }
        return reply(404, "no such report: " + path);
    }

    private Map<String, Object> readJson(InputStream in) throws IOException {
        String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        return gson.fromJson(text, new TypeToken<Map<String, Object>>() { }.getType());
    }

    private static Map<String, Object> reply(int code, String message) {
        Map<String, Object> map = new HashMap<>();
        map.put("code", code);
        map.put("message", message);
        return map;
    }
}
