// Stand-in for the offline-package service (the update server the app reaches through its settings,
// SP "BaseUrl" key "updateUrl"; not reachable here): a small local server on 127.0.0.1 (ephemeral port)
// that answers POST /api/package-v2/versionByApp from the zip files it holds, with their md5 taken when
// they were published, and serves those zips.
package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class OfflinePackageServer {
    private final HttpServer server;
    private final File dir;
    /** appId -> projectName -> {downloadPath, fileMd5, manifest} */
    private final Map<String, Map<String, JsonObject>> packages = new ConcurrentHashMap<>();
    /** bodies of the versionByApp requests received, in order */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    private OfflinePackageServer() throws IOException {
        dir = Files.createTempDirectory("offline-packages").toFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static OfflinePackageServer start() throws IOException {
        return new OfflinePackageServer();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Publishes (or replaces) a package of appId: stores the zip and records its md5, as an upload does. */
    public File publish(String appId, String manifestJson, byte[] zip) throws IOException {
        JsonObject manifest = JsonParser.parseString(manifestJson).getAsJsonObject();
        String project = manifest.get("projectName").getAsString();
        String name = project + "_" + manifest.get("version").getAsString() + "_" + System.currentTimeMillis() + ".zip";
        File file = new File(dir, name);
        Files.write(file.toPath(), zip);
        JsonObject entry = new JsonObject();
        entry.addProperty("downloadPath", baseUrl() + "/packages/" + name);
        entry.addProperty("fileMd5", md5(zip));
        entry.add("manifest", manifest);
        packages.computeIfAbsent(appId, k -> new ConcurrentHashMap<>()).put(project, entry);
        return file;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.equals("/api/package-v2/versionByApp") && "POST".equals(ex.getRequestMethod())) {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(body);
            JsonObject reply = new JsonObject();
            String appId;
            try {
                appId = JsonParser.parseString(body).getAsJsonObject().get("appId").getAsString();
            } catch (RuntimeException e) {
                reply.addProperty("code", 400);
                reply.addProperty("message", "请求参数错误");
                send(ex, 400, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            JsonArray data = new JsonArray();
            packages.getOrDefault(appId, Map.of()).values().forEach(data::add);
            reply.addProperty("code", 200);
            reply.addProperty("message", "请求成功");
            reply.add("data", data);
            send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/packages/") && new File(dir, path.substring(10)).isFile()) {
            send(ex, 200, "application/zip", Files.readAllBytes(new File(dir, path.substring(10)).toPath()));
        } else {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
