/*
 * The backend replacement: stands in for the app's own server, which is not part of this source.
 * It answers every method the app calls (POST of a JSON object to <base>/<method>, routed on the
 * last path segment whatever the base) from an in-memory store loaded from seed.json and the
 * seed-<part>.json files of the parts of the API, and changes that store for real. A GET serves the
 * pictures it stores (see Profiles). Started in-process by the tests and by StartApp; runnable
 * alone: java backend.Backend [port].
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class Backend {

    /** One method of the API: the request body in, the reply out. */
    public interface Endpoint {
        Map<String, Object> handle(Request request);
    }

    static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .serializeNulls().create();

    public final Store store = new Store();
    /** The address the server listens at, as clients reach it (set by start). */
    String address = "";
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private HttpServer server;

    public Backend() {
        Accounts.register(this);
        Pushes.register(this);
        Directory.register(this);
        Appointments.register(this);
        Consultations.register(this);
        Clinics.register(this);
        Wallet.register(this);
        Chat.register(this);
        Insurance.register(this);
        Profiles.register(this);
    }

    void on(String method, Endpoint endpoint) {
        endpoints.put(method, endpoint);
    }

    /** Starts listening on 127.0.0.1 (port 0 picks a free one) and returns the base address. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newSingleThreadExecutor());
        server.start();
        address = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        return address;
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        if ("GET".equals(exchange.getRequestMethod())) {
            Profiles.serveFile(this, exchange);
            return;
        }
        String path = exchange.getRequestURI().getPath();
        String method = path.substring(path.lastIndexOf('/') + 1);
        byte[] reply;
        try (InputStream in = exchange.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            reply = GSON.toJson(call(method, body)).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    /** Answers one call, one at a time and never while a test reads the store; also what the HTTP side runs. */
    public Map<String, Object> call(String method, String body) {
        synchronized (store) {
            Map<String, Object> fields = !body.trim().startsWith("{") ? form(body)
                    : GSON.fromJson(body, new TypeToken<LinkedHashMap<String, Object>>() {}.getType());
            Request request = new Request(this, fields);
            String token = request.str("token");
            if (!token.isEmpty() && store.find("accounts", "token", token) == null) {
                return reply("Invalid token");
            }
            Endpoint endpoint = endpoints.get(method);
            if (endpoint == null) {
                System.err.println("backend: no method " + method);
                return reply("Unknown method " + method);
            }
            return endpoint.handle(request);
        }
    }

    /** The fields of a form post (the payment gateway's stand-in gets those). */
    private static Map<String, Object> form(String body) {
        Map<String, Object> fields = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    /** A reply whose status is under both spellings of its key. */
    static Map<String, Object> reply(String description) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("Description", description);
        reply.put("description", description);
        return reply;
    }

    static Map<String, Object> success() {
        return reply("sucess");
    }

    static Map<String, Object> data(Object data) {
        Map<String, Object> reply = success();
        reply.put("data", data);
        return reply;
    }

    /** The page (0-based, 25 rows) of a list that the request asks for. */
    static List<Map<String, Object>> page(List<Map<String, Object>> rows, Request request) {
        int from = Math.min(rows.size(), request.num("page") * 25);
        return new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + 25)));
    }

    public static void main(String[] args) throws IOException {
        Backend backend = new Backend();
        String address = backend.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("backend listening at " + address);
    }
}
