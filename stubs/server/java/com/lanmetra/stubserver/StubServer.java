/*
 * Stand-in for the app's server (JDK only). It serves a content folder by path and does the work
 * of the endpoints the app calls:
 *  - GET/HEAD  any path: the file of that path (or path + .json/.xml/.html); "{{server}}" in text
 *    files becomes this server's base URL. A JSON body {"items":{"page":N}} sent with a request for
 *    a JSON document holding an "items" array (the inbox feed) answers pages 1..N (N * PAGE_SIZE
 *    items at most): the inbox shows the rows of the latest answer and offers more while they grow.
 *  - favorites (a path ending in /favorites): GET lists the rows, filter[type]=... filters them;
 *    POST {"type","resource_id","is_home"} adds a row; PATCH/DELETE <path>/<sapid> change or remove it.
 *    The rows start as the file of that path holds them ({"items":[...]}, "{{server}}" replaced).
 *  - GET/HEAD /s/<code>: a short link; answers the header X-Sap-Short-Url with {server}links/<code>,
 *    whose GET answers the app link that content/shortlinks.json gives for <code>.
 *  - POST /auth (form body provider=..&access_token=.. or code=.. or refresh_token=..): issues an
 *    AuthToken JSON.
 *  - any other POST/PUT/PATCH/DELETE (settings upload, metrics, push tokens, play tracking, queued
 *    uploads): stored as the path's latest document (a PUT/POST body is echoed back as the answer,
 *    unless the content holds a reply for the path, <path>.reply.json, such as the commands the
 *    settings endpoint sends back).
 * X-HTTP-Method-Override names the method where the client could not send it. Every request is
 * recorded (requests()).
 *
 * Start: java stubs/server/java/com/lanmetra/stubserver/StubServer.java <port> [contentDir]
 */
package com.lanmetra.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StubServer {
    public static final int PAGE_SIZE = 10;

    /** One request as the server saw it. */
    public static class Request {
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, String> headers;
        public final String body;

        Request(String method, String path, String query, Map<String, String> headers, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + (query != null ? "?" + query : "");
        }
    }

    private final File content;
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
    private final Map<String, String> documents = new HashMap<>();
    private final Map<String, List<Map<String, Object>>> favorites = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private HttpServer server;
    private int nextId = 1;

    public StubServer(File content) {
        this.content = content;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dir = new File(args.length > 1 ? args[1] : "stubs/server/content");
        StubServer stub = new StubServer(dir);
        stub.start(port);
        System.out.println("Stub server at " + stub.url() + " serving " + dir.getAbsolutePath());
    }

    /** Starts on the port (0: any free one) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The latest body stored at a path by POST/PUT/PATCH, or null. */
    public synchronized String document(String path) {
        return documents.get(path);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (override != null) {
                method = override.toUpperCase();
            }
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            Map<String, String> headers = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
                headers.put(h.getKey(), h.getValue().get(0));
            }
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            requests.add(new Request(method, path, query, headers, body));
            route(ex, method, path, query, body);
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String method, String path, String query, String body) throws IOException {
        if (path.startsWith("/s/")) {
            String code = path.substring(3);
            if (shortLink(code) == null) {
                send(ex, 404, "text/plain", "");
                return;
            }
            ex.getResponseHeaders().set("X-Sap-Short-Url", url() + "links/" + code);
            send(ex, 200, "text/plain", "HEAD".equals(method) ? null : "");
            return;
        }
        if (path.startsWith("/links/")) {
            String link = shortLink(path.substring(7));
            send(ex, link != null ? 200 : 404, "text/plain", link != null ? link : "");
            return;
        }
        if (path.equals("/auth") && "POST".equals(method)) {
            auth(ex, body);
            return;
        }
        if (path.endsWith("/favorites") || path.contains("/favorites/")) {
            favorites(ex, method, path, query, body);
            return;
        }
        if ("GET".equals(method) || "HEAD".equals(method) || ("POST".equals(method) && isPageRequest(body))) {
            serveFile(ex, method, path, body);
            return;
        }
        synchronized (this) {
            if ("DELETE".equals(method)) {
                documents.remove(path);
            } else {
                documents.put(path, body);
            }
        }
        File reply = find(path + ".reply");
        if (reply != null) {
            send(ex, 200, "application/json", new String(Files.readAllBytes(reply.toPath()), StandardCharsets.UTF_8).replace("{{server}}", url()));
            return;
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        send(ex, 200, type != null ? type : "application/json", body.isEmpty() ? "{}" : body);
    }

    // MARK - files and pages

    private void serveFile(HttpExchange ex, String method, String path, String body) throws IOException {
        File file = find(path);
        if (file == null) {
            send(ex, 404, "text/plain", "HEAD".equals(method) ? null : "Not found: " + path);
            return;
        }
        String type = contentType(file.getName());
        if (!type.startsWith("text/") && !type.endsWith("json") && !type.endsWith("xml")) {
            byte[] data = Files.readAllBytes(file.toPath());
            // Caches may keep a file for an hour, then revalidate it by its ETag.
            String etag = "\"" + Integer.toHexString(Arrays.hashCode(data)) + "\"";
            ex.getResponseHeaders().set("ETag", etag);
            ex.getResponseHeaders().set("Cache-Control", "max-age=3600");
            if (etag.equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
                ex.sendResponseHeaders(304, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, "HEAD".equals(method) ? -1 : data.length);
            if (!"HEAD".equals(method)) {
                ex.getResponseBody().write(data);
            }
            return;
        }
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("{{server}}", url());
        if (isPageRequest(body) && type.endsWith("json")) {
            text = page(text, body);
        }
        send(ex, 200, type, "HEAD".equals(method) ? null : text);
    }

    private File find(String path) throws IOException {
        String clean = URLDecoder.decode(path, "UTF-8");
        if (clean.contains("..")) {
            return null;
        }
        for (String ext : new String[]{"", ".json", ".xml", ".html"}) {
            File f = new File(content, clean + ext);
            if (f.isFile()) {
                return f;
            }
        }
        return null;
    }

    private static boolean isPageRequest(String body) {
        return body != null && body.contains("\"page\"");
    }

    @SuppressWarnings("unchecked")
    private static String page(String text, String body) {
        Object request = Json.parse(body);
        Object items = request instanceof Map ? ((Map<String, Object>) request).get("items") : null;
        Object pageValue = items instanceof Map ? ((Map<String, Object>) items).get("page") : null;
        int page = pageValue instanceof Number ? ((Number) pageValue).intValue() : 1;
        Map<String, Object> doc = (Map<String, Object>) Json.parse(text);
        List<Object> all = (List<Object>) doc.get("items");
        int to = Math.min(all.size(), Math.max(0, page * PAGE_SIZE));
        doc.put("items", new ArrayList<>(all.subList(0, to)));
        doc.put("page", page);
        doc.put("has_more", to < all.size());
        return Json.write(doc);
    }

    private String shortLink(String code) throws IOException {
        File file = new File(content, "shortlinks.json");
        if (!file.isFile()) {
            return null;
        }
        Object links = Json.parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("{{server}}", url()));
        Object link = links instanceof Map ? ((Map<?, ?>) links).get(code) : null;
        return link instanceof String ? (String) link : null;
    }

    // MARK - favorites

    @SuppressWarnings("unchecked")
    private synchronized void favorites(HttpExchange ex, String method, String path, String query, String body) throws IOException {
        String base = path.endsWith("/favorites") ? path : path.substring(0, path.indexOf("/favorites/") + "/favorites".length());
        String id = path.length() > base.length() + 1 ? path.substring(base.length() + 1) : null;
        List<Map<String, Object>> rows = favorites.get(base);
        if (rows == null) {
            rows = new ArrayList<>();
            File file = find(base);
            if (file != null) {
                Map<String, Object> doc = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("{{server}}", url()));
                for (Object row : (List<Object>) doc.get("items")) {
                    rows.add((Map<String, Object>) row);
                }
            }
            favorites.put(base, rows);
        }
        if ("GET".equals(method) || "HEAD".equals(method)) {
            String type = queryValue(query, "filter[type]");
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> row : rows) {
                if (type == null || type.isEmpty() || type.equals(row.get("type"))) {
                    list.add(row);
                }
            }
            Map<String, Object> doc = new LinkedHashMap<>();
            doc.put("items", list);
            send(ex, 200, "application/json", Json.write(doc));
            return;
        }
        if ("POST".equals(method) && id == null) {
            Map<String, Object> request = (Map<String, Object>) Json.parse(body);
            Map<String, Object> row = favoriteRow(String.valueOf(nextId++), request);
            rows.add(row);
            send(ex, 201, "application/json", Json.write(row));
            return;
        }
        Map<String, Object> row = null;
        for (Map<String, Object> r : rows) {
            if (id != null && id.equals(r.get("sapid"))) {
                row = r;
            }
        }
        if (row == null) {
            send(ex, 404, "application/json", "{}");
        } else if ("DELETE".equals(method)) {
            rows.remove(row);
            send(ex, 204, "application/json", null);
        } else {
            Map<String, Object> changed = favoriteRow(id, (Map<String, Object>) Json.parse(body));
            rows.set(rows.indexOf(row), changed);
            send(ex, 200, "application/json", Json.write(changed));
        }
    }

    /** A favorites table row for {"type","resource_id","is_home"}: an app row opens that app. */
    private static Map<String, Object> favoriteRow(String id, Map<String, Object> request) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("sapid", id);
        row.put("type", request.get("type"));
        row.put("resource_id", request.get("resource_id"));
        row.put("title", request.get("resource_id"));
        Map<String, Object> action = new LinkedHashMap<>();
        action.put("type", request.get("type"));
        action.put("appkey", request.get("resource_id"));
        action.put("is_home", Boolean.TRUE.equals(request.get("is_home")));
        List<Object> actions = new ArrayList<>();
        actions.add(action);
        row.put("actions", actions);
        return row;
    }

    // MARK - auth

    private synchronized void auth(HttpExchange ex, String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String grant = form.containsKey("access_token") ? form.get("access_token")
                : form.containsKey("code") ? form.get("code") : tokens.get(form.get("refresh_token"));
        if (grant == null || grant.isEmpty()) {
            send(ex, 401, "application/json", "{\"error\":\"invalid_grant\"}");
            return;
        }
        String token = "tok-" + Integer.toHexString((form.get("provider") + ":" + grant).hashCode()) + "-" + nextId++;
        tokens.put(token, grant);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("access_token", token);
        answer.put("sap_token", "sap-" + token);
        answer.put("token_type", "Bearer");
        answer.put("Authorization", "Bearer " + token);
        send(ex, 200, "application/json", Json.write(answer));
    }

    /** True when the token was issued by /auth. */
    public synchronized boolean isIssuedToken(String token) {
        return tokens.containsKey(token);
    }

    // MARK - plumbing

    private static String queryValue(String query, String name) throws IOException {
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), "UTF-8").equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            }
        }
        return null;
    }

    private static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".json")) return "application/json";
        if (n.endsWith(".xml") || n.endsWith(".rss")) return "application/xml";
        if (n.endsWith(".html")) return "text/html";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".wav")) return "audio/wav";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg")) return "image/jpeg";
        if (n.endsWith(".pdf")) return "application/pdf";
        return "text/plain";
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] data = text != null ? text.getBytes(StandardCharsets.UTF_8) : null;
        ex.getResponseHeaders().set("Content-Type", type + (type.startsWith("text/") || type.endsWith("json") || type.endsWith("xml") ? "; charset=utf-8" : ""));
        ex.sendResponseHeaders(status, data == null || status == 204 ? -1 : data.length);
        if (data != null && status != 204) {
            OutputStream out = ex.getResponseBody();
            out.write(data);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** A small JSON reader/writer: objects are LinkedHashMaps, arrays Lists, numbers Doubles/Longs. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json json = new Json(text);
            json.space();
            return json.value();
        }

        private Object value() {
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                space();
                if (s.charAt(i) == '}') {
                    i++;
                    return map;
                }
                while (true) {
                    space();
                    String key = string();
                    space();
                    expect(':');
                    space();
                    map.put(key, value());
                    space();
                    if (s.charAt(i++) == '}') {
                        return map;
                    }
                }
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                space();
                if (s.charAt(i) == ']') {
                    i++;
                    return list;
                }
                while (true) {
                    space();
                    list.add(value());
                    space();
                    if (s.charAt(i++) == ']') {
                        return list;
                    }
                }
            }
            if (c == '"') {
                return string();
            }
            if (s.startsWith("true", i)) {
                i += 4;
                return Boolean.TRUE;
            }
            if (s.startsWith("false", i)) {
                i += 5;
                return Boolean.FALSE;
            }
            if (s.startsWith("null", i)) {
                i += 4;
                return null;
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            String num = s.substring(start, i);
            if (num.isEmpty()) {
                throw new IllegalArgumentException("Bad JSON at " + start);
            }
            return num.contains(".") || num.contains("e") || num.contains("E") ? (Object) Double.parseDouble(num) : (Object) Long.parseLong(num);
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') {
                    return b.toString();
                }
                if (c == '\\') {
                    char e = s.charAt(i++);
                    switch (e) {
                        case 'n': b.append('\n'); break;
                        case 't': b.append('\t'); break;
                        case 'r': b.append('\r'); break;
                        case 'b': b.append('\b'); break;
                        case 'f': b.append('\f'); break;
                        case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                        default: b.append(e);
                    }
                } else {
                    b.append(c);
                }
            }
        }

        private void expect(char c) {
            if (s.charAt(i++) != c) {
                throw new IllegalArgumentException("Expected " + c + " at " + (i - 1));
            }
        }

        private void space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        static String write(Object value) {
            StringBuilder b = new StringBuilder();
            write(b, value);
            return b.toString();
        }

        private static void write(StringBuilder b, Object value) {
            if (value instanceof Map) {
                b.append('{');
                Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) value).entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<?, ?> e = it.next();
                    write(b, String.valueOf(e.getKey()));
                    b.append(':');
                    write(b, e.getValue());
                    if (it.hasNext()) {
                        b.append(',');
                    }
                }
                b.append('}');
            } else if (value instanceof List) {
                b.append('[');
                List<?> list = (List<?>) value;
                for (int k = 0; k < list.size(); k++) {
                    if (k > 0) {
                        b.append(',');
                    }
                    write(b, list.get(k));
                }
                b.append(']');
            } else if (value instanceof String) {
                b.append('"');
                for (char c : ((String) value).toCharArray()) {
                    if (c == '"' || c == '\\') {
                        b.append('\\').append(c);
                    } else if (c == '\n') {
                        b.append("\\n");
                    } else if (c < 0x20) {
                        b.append(String.format("\\u%04x", (int) c));
                    } else {
                        b.append(c);
                    }
                }
                b.append('"');
            } else {
                b.append(value);
            }
        }
    }
}
