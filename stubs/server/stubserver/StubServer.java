/*
 * Replacement for the app's backend, which can't be had: the HTTP side. A JDK HttpServer bound to 127.0.0.1 that
 * reads query strings, form bodies and multipart bodies, takes the raw "Authorization: <token>" header, routes the
 * /api/v2 paths to Api and answers HTTP 200 with {"code":..,"msg":..,...} JSON. Uploaded files are served back
 * under /uploads/. Start: StubServer.start(port) (0 = a free port) or main (port from args[0] or -Dport, 8080).
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
    public final Store store = new Store();
    private final HttpServer http;
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    private final List<Route> routes = new ArrayList<>();
    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    /** A reply: {"code":200,"msg":...} plus the fields put with with(). */
    static class J extends LinkedHashMap<String, Object> {
        J with(String key, Object value) {
            put(key, value);
            return this;
        }
    }

    static J ok(String msg) { return new J().with("code", 200).with("msg", msg); }

    /** Ends a handler with a reply whose code is not 200. */
    static class Fail extends RuntimeException {
        final J reply;

        Fail(int code, String msg) {
            super(msg);
            reply = new J().with("code", code).with("msg", msg);
        }

        Fail with(String key, Object value) {
            reply.put(key, value);
            return this;
        }
    }

    static class Req {
        String method, path, base;
        int id;
        Store.User user;
        final Map<String, String> query = new HashMap<>(), form = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();

        /** A form field, else a query parameter, trimmed; "" when absent. */
        String p(String key) {
            String v = form.containsKey(key) ? form.get(key) : query.get(key);
            return v == null ? "" : v.trim();
        }

        boolean has(String key) { return form.containsKey(key) || query.containsKey(key); }

        int i(String key) {
            try {
                return p(key).isEmpty() ? 0 : (int) Double.parseDouble(p(key));
            } catch (NumberFormatException e) {
                throw new Fail(400, "参数错误: " + key);
            }
        }

        double d(String key) {
            try {
                return p(key).isEmpty() ? 0 : Double.parseDouble(p(key));
            } catch (NumberFormatException e) {
                throw new Fail(400, "参数错误: " + key);
            }
        }
    }

    interface Handler { J handle(Req r); }

    private static class Route {
        String method;
        String[] segments;
        boolean auth;
        Handler handler;
    }

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        new Api(store).register(this);
        http.createContext("/", this::serve);
        http.setExecutor(pool);
        http.start();
    }

    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() { return http.getAddress().getPort(); }

    public String url() { return "http://127.0.0.1:" + port(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("port", 8080);
        System.out.println("Stub server listening on " + start(port).url());
    }

    /** Registers a handler for a path under /api/v2; "{id}" stands for a number, given to the handler as r.id. */
    void route(String method, String path, boolean auth, Handler handler) {
        Route r = new Route();
        r.method = method;
        r.segments = path.substring(1).split("/");
        r.auth = auth;
        r.handler = handler;
        routes.add(r);
    }

    private Route match(Req r) {
        String[] parts = r.path.substring(1).split("/");
        for (int pass = 0; pass < 2; pass++) { // fixed paths first, so /drivers/sources wins over /drivers/{id}
            for (Route route : routes) {
                boolean param = Arrays.asList(route.segments).contains("{id}");
                if (param != (pass == 1) || !route.method.equals(r.method) || route.segments.length != parts.length) continue;
                int id = 0;
                boolean same = true;
                for (int i = 0; i < parts.length && same; i++) {
                    if (route.segments[i].equals("{id}") && parts[i].matches("\\d{1,9}")) id = Integer.parseInt(parts[i]);
                    else same = route.segments[i].equals(parts[i]);
                }
                if (same) {
                    r.id = id;
                    return route;
                }
            }
        }
        return null;
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/uploads/") || path.equals("/share.png")) {
                byte[] data;
                synchronized (store) {
                    data = path.equals("/share.png") ? Seed.shareImage() : store.files.get(path.substring(9));
                }
                send(ex, data == null ? 404 : 200, path.endsWith(".png") ? "image/png" : "image/jpeg",
                        data == null ? new byte[0] : data);
                return;
            }
            if (path.equals("/api/v2/wx/statistic")) { // the Staff statistics web page, token in the query
                Map<String, String> query = new HashMap<>();
                parseForm(ex.getRequestURI().getRawQuery(), query);
                String html;
                synchronized (store) {
                    html = Api.statistics(store, store.userByToken(query.get("token")));
                }
                send(ex, 200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
                return;
            }
            Req r = new Req();
            r.method = ex.getRequestMethod();
            r.path = path.startsWith("/api/v2/") ? path.substring(7) : path;
            if (r.path.length() > 1 && r.path.endsWith("/")) r.path = r.path.substring(0, r.path.length() - 1);
            String host = ex.getRequestHeaders().getFirst("Host");
            r.base = "http://" + (host != null ? host : "127.0.0.1:" + port());
            parseForm(ex.getRequestURI().getRawQuery(), r.query);
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
                Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
                if (m.find()) parseMultipart(body, m.group(1), r);
            } else {
                parseForm(new String(body, StandardCharsets.UTF_8), r.form);
            }
            String json;
            int status = 200;
            synchronized (store) {
                J reply;
                Route route = match(r);
                try {
                    if (route == null) {
                        status = 404;
                        throw new Fail(404, "接口不存在");
                    }
                    r.user = store.userByToken(ex.getRequestHeaders().getFirst("Authorization"));
                    if (route.auth && r.user == null) throw new Fail(401, "登录已失效，请重新登录");
                    reply = route.handler.handle(r);
                } catch (Fail f) {
                    reply = f.reply;
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    reply = new J().with("code", 500).with("msg", "服务器错误");
                }
                json = gson.toJson(reply);
                System.out.println(r.method + " " + path + " -> " + reply.get("code"));
            }
            send(ex, status, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    /** a=1&b=2, tolerating empty pairs ("&&") and keys without '='. */
    private static void parseForm(String text, Map<String, String> into) {
        if (text == null) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** multipart/form-data: parts with a filename go to r.files, the others to r.form. */
    private static void parseMultipart(byte[] body, String boundary, Req r) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) break;
            int next = indexOf(body, delimiter, start);
            int headEnd = indexOf(body, blank, start);
            if (next < 0 || headEnd < 0 || headEnd > next) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
            String name = attribute(head, "name"), filename = attribute(head, "filename");
            if (name != null) {
                if (filename != null) r.files.put(name, data);
                else r.form.put(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String attribute(String head, String key) {
        Matcher m = Pattern.compile("(?:^|[;\\s])" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }
}
