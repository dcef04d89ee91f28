// Stand-in for the version service and its feedback upload (the debug-log plug-in's Env hosts and the
// app's version check, reached through SP "BaseUrl" key "updateUrl"; not reachable here): a small local
// server on 127.0.0.1 (ephemeral port) that answers /api/app/version?appId=… with the version record it
// holds for that app id and stores each file uploaded to /api/upload/addFeedback with its form fields.
package localserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class VersionServer {
    /** One stored upload: the form fields, the request headers named like them, and the saved file. */
    public static final class Feedback {
        public final Map<String, String> fields = new HashMap<>();
        public final Map<String, String> headers = new HashMap<>();
        public String fileName;
        public File file;
    }

    private final HttpServer server;
    private final File dir;
    /** appId -> the "data" record of /api/app/version */
    private final Map<String, JsonObject> versions = new ConcurrentHashMap<>();
    /** "appId body" of each version request, in order */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** uploads, in arrival order */
    public final BlockingQueue<Feedback> feedbacks = new LinkedBlockingQueue<>();

    private VersionServer() throws IOException {
        dir = Files.createTempDirectory("feedback").toFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static VersionServer start() throws IOException {
        return new VersionServer();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Sets the version record of appId, e.g. {"version":"1.2.0","changeLog":"…","downloadPath":"…","forceUpdate":false}. */
    public void setVersion(String appId, String dataJson) {
        versions.put(appId, JsonParser.parseString(dataJson).getAsJsonObject());
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        JsonObject reply = new JsonObject();
        if (path.equals("/api/app/version")) {
            String appId = query(ex.getRequestURI().getRawQuery(), "appId");
            requests.add(appId + " " + new String(body, StandardCharsets.UTF_8));
            JsonObject data = appId == null ? null : versions.get(appId);
            reply.addProperty("code", data == null ? 404 : 200);
            reply.addProperty("message", data == null ? "未找到该应用的版本" : "success");
            reply.add("data", data);
        } else if (path.equals("/api/upload/addFeedback") && "POST".equals(ex.getRequestMethod())) {
            Feedback fb = parseMultipart(ex.getRequestHeaders().getFirst("Content-Type"), body);
            if (fb == null || fb.file == null) {
                reply.addProperty("code", 400);
                reply.addProperty("message", "缺少上传文件");
                OfflinePackageServer.send(ex, 400, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            for (String key : new String[]{"userId", "userName", "mobile", "version"}) {
                String v = ex.getRequestHeaders().getFirst(key);
                if (v != null) fb.headers.put(key, v);
            }
            feedbacks.add(fb);
            reply.addProperty("code", 200);
            reply.addProperty("message", "success");
        } else {
            OfflinePackageServer.send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        OfflinePackageServer.send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String query(String rawQuery, String key) {
        if (rawQuery == null) return null;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(key)) return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
        }
        return null;
    }

    private Feedback parseMultipart(String contentType, byte[] body) throws IOException {
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) return null;
        byte[] delim = ("--" + contentType.substring(b + 9).split(";")[0].replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        Feedback fb = new Feedback();
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length + 2; // past the boundary and its CRLF ("--" marks the end)
            int next = indexOf(body, delim, start);
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headerEnd < 0 || headerEnd > next) break;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headerEnd + 4, next - 2);
            String name = attr(headers, "name"), fileName = attr(headers, "filename");
            if (fileName != null) {
                fb.fileName = fileName;
                fb.file = new File(dir, System.nanoTime() + "_" + new File(fileName).getName());
                Files.write(fb.file.toPath(), data);
            } else if (name != null) {
                fb.fields.put(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
        return fb;
    }

    private static String attr(String headers, String key) {
        Matcher m = Pattern.compile("[;\\s]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }
}
