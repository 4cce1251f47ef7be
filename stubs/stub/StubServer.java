// Stand-in for the servers the app talks to, which can't be had here: the shop backend
// (*.shopapp.example, with its banking, insurance and mPOS services) and the payment SDK's backend.
// One loopback HTTP server; the app reaches it through the system property dradatro.server.
// State is kept in memory, seeded from seed.json; each area registers its routes in its own class.
package stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    public interface Handler {
        /** Returns a Resp, or any other object, which is sent as JSON with status 200. */
        Object handle(Req req) throws Exception;
    }

    public static class Req {
        public String method;
        public String path;
        public String body;
        public Map<String, String> headers = new LinkedHashMap<>();
        public Map<String, String> query = new LinkedHashMap<>();
        public Map<String, String> form = new LinkedHashMap<>();
        /** Groups of the route's pattern, from group 1. */
        public List<String> groups = new ArrayList<>();

        /** A form field, else a query parameter, else a field of a JSON body (or of its "request"). */
        public String p(String name) {
            if (form.containsKey(name)) return form.get(name);
            if (query.containsKey(name)) return query.get(name);
            JsonObject j = json();
            if (j != null && j.has("request") && j.get("request").isJsonObject()) j = j.getAsJsonObject("request");
            if (j != null && j.has(name) && !j.get(name).isJsonNull()) {
                JsonElement e = j.get(name);
                return e.isJsonPrimitive() ? e.getAsString() : e.toString();
            }
            return null;
        }

        public JsonObject json() {
            try {
                JsonElement e = JsonParser.parseString(body);
                return e.isJsonObject() ? e.getAsJsonObject() : null;
            } catch (RuntimeException e) {
                return null;
            }
        }
    }

    public static class Resp {
        public final int status;
        public final String type;
        public final byte[] body;

        public Resp(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        public static Resp json(int status, Object o) {
            return new Resp(status, "application/json", GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
        }

        public static Resp text(int status, String s) {
            return new Resp(status, "text/plain", s.getBytes(StandardCharsets.UTF_8));
        }
    }

    public static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private final HttpServer server;
    private final Map<Pattern, Handler> routes = new LinkedHashMap<>();
    /** The seed data, changed in place as requests come in. */
    public final JsonObject data;

    public StubServer(int port) throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream("/stub/seed.json")) {
            data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // each area's routes
        AccountRoutes.register(this);
        BankingRoutes.register(this);
        InsuranceRoutes.register(this);
        MposRoutes.register(this);
        PaymentBackendRoutes.register(this);
        DashRoutes.register(this);
        BankingTxnRoutes.register(this);
        server.createContext("/", this::serve);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    /** The value for the system property dradatro.server. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** route: a regular expression that the end of the request's path must match (case ignored). */
    public void on(String route, Handler handler) {
        routes.put(Pattern.compile("(?i)(?:^|/)" + route + "$"), handler);
    }

    public void stop() {
        server.stop(0);
    }

    /** Live sessions: session key to the user (an element of data.account.users). */
    public final Map<String, JsonObject> sessions = new java.util.concurrent.ConcurrentHashMap<>();

    /** The user whose session key the request carries (SessionKey, sessionKey or sessionkey), or null. */
    public JsonObject user(Req req) {
        for (String name : new String[] {"SessionKey", "sessionKey", "sessionkey"}) {
            String key = req.p(name);
            if (key != null && sessions.containsKey(key)) return sessions.get(key);
        }
        return null;
    }

    /** The user's basket with this id, or null. */
    public static JsonObject basket(JsonObject user, int basketId) {
        for (JsonElement b : user.getAsJsonArray("baskets")) {
            if (b.getAsJsonObject().get("basketId").getAsInt() == basketId) return b.getAsJsonObject();
        }
        return null;
    }

    /** The answer to a request without a live session. */
    public static Resp unauthorized() {
        Map<String, String> out = new LinkedHashMap<>();
        out.put("status", "Failure");
        out.put("Message", "Your session has expired. Please log in again.");
        return Resp.json(401, out);
    }

    /** Stands for the SMS gateway: an OTP or code the backend sends is printed here. */
    public static void sms(String mobile, String text) {
        System.out.println("[stub sms to " + mobile + "] " + text);
    }

    private void serve(HttpExchange ex) throws IOException {
        Req req = new Req();
        req.method = ex.getRequestMethod();
        req.path = ex.getRequestURI().getPath();
        req.body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        ex.getRequestHeaders().forEach((k, v) -> req.headers.put(k.toLowerCase(), v.get(0)));
        parse(ex.getRequestURI().getRawQuery(), req.query);
        String type = req.headers.getOrDefault("content-type", "");
        if (type.startsWith("application/x-www-form-urlencoded")) {
            parse(req.body, req.form);
        }
        Resp resp;
        try {
            resp = dispatch(req);
        } catch (Exception e) {
            e.printStackTrace();
            resp = Resp.text(500, String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", resp.type);
        ex.sendResponseHeaders(resp.status, resp.body.length == 0 ? -1 : resp.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(resp.body);
        }
    }

    private Resp dispatch(Req req) throws Exception {
        for (Map.Entry<Pattern, Handler> route : routes.entrySet()) {
            Matcher m = route.getKey().matcher(req.path);
            if (m.find()) {
                for (int i = 1; i <= m.groupCount(); i++) req.groups.add(m.group(i));
                Object out = route.getValue().handle(req);
                // null: this route leaves the request to a later one on the same path
                if (out == null) {
                    req.groups.clear();
                    continue;
                }
                return out instanceof Resp ? (Resp) out : Resp.json(200, out);
            }
        }
        return Resp.text(404, "no route for " + req.path);
    }

    private static void parse(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        StubServer s = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("stub server at " + s.url());
    }
}
