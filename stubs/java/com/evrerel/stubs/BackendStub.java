package com.evrerel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's backend (the real servers cannot run here). One HTTPS server on
 * 127.0.0.1:443 answers data.example, config.example, backend.example, service.lessons.example and
 * downloads.example, which the JVM resolves through stubs/hosts; its TLS key is the trust store the
 * JVM is given (target/stub-tls.p12). It works from its own files in stubs/backend/: the data feeds
 * (data/*.json), the articles' audio (files/audio/*.mp3, a second of silence each; any other name is
 * 404), the app config, the version and apk of the self-update, and the users WeChat login knows.
 * Users, tokens and config live in memory; reset() reads them back from the files.
 */
public final class BackendStub {
    private static final String DIR = "stubs/backend/";
    /**
     * Robolectric loads this class once per sandbox, but port 443 is one per JVM: the running server
     * is kept in the system properties so that a start() from another sandbox takes it over.
     */
    private static final String RUNNING = BackendStub.class.getName() + ".server";
    private static BackendStub inst;

    private final HttpServer server;
    private JSONObject config;
    private final Map<String, JSONObject> users = new HashMap<>();  // userId → user
    private final Map<String, String> codes = new HashMap<>();      // WeChat auth code → userId
    private final Map<String, String> tokens = new HashMap<>();     // token → userId
    private int nextId;

    /** Starts the server once (daemon threads); later calls return the running one. */
    public static synchronized BackendStub start() {
        Object running = System.getProperties().get(RUNNING);
        if (inst != null && running == inst.server) return inst;
        if (running instanceof HttpServer) ((HttpServer) running).stop(0);
        try {
            inst = new BackendStub();
        } catch (Exception e) {
            throw new IllegalStateException("backend stand-in failed to start", e);
        }
        System.getProperties().put(RUNNING, inst.server);
        return inst;
    }

    public static BackendStub get() { return start(); }

    /** Stops the server, as when the network is down; the next start() opens a new one. */
    public static synchronized void stop() {
        Object running = System.getProperties().remove(RUNNING);
        if (running instanceof HttpServer) ((HttpServer) running).stop(0);
        inst = null;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Backend stand-in on https://127.0.0.1:443, data in " + new File(DIR).getAbsolutePath());
        Thread.currentThread().join();
    }

    private BackendStub() throws Exception {
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "evrerel-stub").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "target/stub-tls.p12"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stub");
            t.setDaemon(true);
            return t;
        }));
        s.createContext("/", this::handle);
        server = s;
        reset();
        Thread starter = new Thread(s::start); // the server's dispatcher thread inherits daemon from it
        starter.setDaemon(true);
        starter.start();
        starter.join();
    }

    /** The config /api/app/config answers for this run. */
    public synchronized void setConfig(String mode, boolean aiVisible, boolean shopVisible) {
        config = new JSONObject(Map.of("mode", mode, "aiVisible", aiVisible, "shopVisible", shopVisible));
    }

    /** Users, tokens and config back to the data files. */
    public synchronized void reset() {
        try {
            load();
        } catch (Exception e) {
            throw new IllegalStateException("backend stand-in: bad data in " + DIR, e);
        }
    }

    private void load() throws Exception {
        config = json("config.json");
        users.clear();
        codes.clear();
        tokens.clear();
        nextId = 10001;
        JSONArray list = json("users.json").getJSONArray("users");
        for (int i = 0; i < list.length(); i++) {
            JSONObject u = list.getJSONObject(i);
            String id = u.getString("userId");
            users.put(id, u);
            codes.put(u.getString("code"), id);
            nextId = Math.max(nextId, Integer.parseInt(id) + 1);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            route(ex, ex.getRequestURI().getPath(), "POST".equals(ex.getRequestMethod()));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            send(ex, 500, error(500, String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private synchronized void route(HttpExchange ex, String path, boolean post) throws Exception {
        if (path.matches("/data/\\w+\\.json")) {
            file(ex, new File(DIR + path.substring(1)), "application/json; charset=utf-8");
        } else if (path.matches("/audio/[\\w-]+\\.mp3")) {
            file(ex, new File(DIR + "files" + path), "audio/mpeg");
        } else if (path.equals("/api/app/config")) {
            send(ex, 200, ok(config));
        } else if (path.equals("/d/version.json")) {
            send(ex, 200, json("version.json").put("size", new File(DIR + "files/app.apk").length()));
        } else if (path.equals("/d/app.apk")) {
            file(ex, new File(DIR + "files/app.apk"), "application/vnd.android.package-archive");
        } else if (path.equals("/api/wechat/login") && post) {
            String code = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).optString("code");
            if (code.isEmpty()) { send(ex, 400, error(400, "缺少授权码")); return; }
            JSONObject u = users.get(codes.get(code));
            if (u == null) { // a code the backend has not seen: a new WeChat user
                String id = String.valueOf(nextId++);
                u = new JSONObject().put("userId", id).put("nickname", "微信用户" + id).put("avatar", "")
                        .put("phone", "").put("courses", new JSONArray());
                users.put(id, u);
                codes.put(code, id);
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, u.getString("userId"));
            send(ex, 200, ok(new JSONObject().put("token", token).put("userId", u.getString("userId"))
                    .put("nickname", u.optString("nickname")).put("avatar", u.optString("avatar")).put("phone", u.optString("phone"))));
        } else if (path.equals("/api/my/info") || path.equals("/api/my/courses") || (path.equals("/api/account/delete") && post)) {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String userId = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
            JSONObject u = users.get(userId);
            if (u == null) { send(ex, 401, error(401, "未登录或登录已过期")); return; }
            if (path.endsWith("/info")) {
                send(ex, 200, ok(new JSONObject().put("avatar", u.optString("avatar")).put("nickname", u.optString("nickname"))));
            } else if (path.endsWith("/courses")) {
                send(ex, 200, ok(myCourses(u.getJSONArray("courses"))));
            } else {
                users.remove(userId);
                tokens.values().removeIf(userId::equals);
                send(ex, 200, ok(null));
            }
        } else {
            send(ex, 404, error(404, "not found: " + path));
        }
    }

    /** The purchased course ids joined with the course feed. */
    private static JSONArray myCourses(JSONArray ids) throws Exception {
        JSONArray all = new JSONObject(read("data/courses.json")).getJSONArray("data"), out = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            for (int j = 0; j < all.length(); j++) {
                JSONObject c = all.getJSONObject(j);
                if (c.optInt("id") != ids.getInt(i)) continue;
                int lessons = 0;
                JSONArray ch = c.optJSONArray("chapters_detail");
                for (int k = 0; ch != null && k < ch.length(); k++) if (!"0".equals(ch.getJSONObject(k).optString("level"))) lessons++;
                out.put(new JSONObject().put("courseId", c.optInt("id")).put("title", c.optString("shopTitle"))
                        .put("cover", c.optString("cover")).put("chapterCount", c.optInt("lessonCount", lessons)));
            }
        }
        return out;
    }

    private static JSONObject ok(Object data) throws Exception {
        JSONObject o = error(0, "ok");
        return data == null ? o : o.put("data", data);
    }

    private static JSONObject error(int code, String msg) {
        return new JSONObject(Map.of("errCode", code, "errMsg", msg));
    }

    /** A data file without its "_comment" line. */
    private static JSONObject json(String name) throws Exception {
        JSONObject o = new JSONObject(read(name));
        o.remove("_comment");
        return o;
    }

    private static String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(DIR + name).toPath()), StandardCharsets.UTF_8);
    }

    private static void file(HttpExchange ex, File f, String type) throws IOException {
        if (f.isFile()) send(ex, 200, type, Files.readAllBytes(f.toPath()));
        else send(ex, 404, error(404, "no such file: " + f.getName()));
    }

    private static void send(HttpExchange ex, int status, JSONObject body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Sends the whole body with its Content-Length. */
    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }
}
