// Stand-in for the CRM server used by the app under Robolectric: a small in-memory HTTP server
// (JDK com.sun.net.httpserver) seeded from stubs/server/seed.json. This class runs the server;
// CrmApi holds the routes and the data.
package crmstub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class CrmStubServer {
    /** Read relative to the working directory, which is the project root. */
    static final String SEED_PATH = "stubs/server/seed.json";

    private static CrmStubServer running;

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final HttpServer http;
    private final CrmApi api = new CrmApi();
    /** "METHOD /path?query" of every request since the last reset. */
    private final List<String> requests = new ArrayList<>();

    private CrmStubServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "crm-stub");
            t.setDaemon(true);
            return t;
        }));
        reset();
        http.start();
    }

    /** Starts the server once, or returns the running one, and publishes its URL. */
    public static synchronized CrmStubServer start() {
        if (running == null) {
            try {
                running = new CrmStubServer();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        System.setProperty("io.jalvarex.server", running.url());
        return running;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Reloads the seed; issued tokens stay valid for the users that still exist. */
    public synchronized void reset() {
        try {
            byte[] bytes = Files.readAllBytes(Paths.get(SEED_PATH));
            api.load(JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject());
            requests.clear();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The live store, for tests to inspect what was stored. */
    public synchronized JsonObject data() {
        return api.store();
    }

    /** The requests received since the last reset, for tests to check what the app sent. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    public static void main(String[] args) throws InterruptedException {
        System.out.println(start().url());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        String text;
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Map<String, List<String>> query = parseQuery(exchange.getRequestURI().getRawQuery());
            JsonObject body = readBody(exchange.getRequestBody());
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            synchronized (this) {
                requests.add(method + " " + exchange.getRequestURI());
                CrmApi.Reply reply = api.handle(method, path, query, body, auth);
                status = reply.status;
                text = gson.toJson(reply.body);
            }
        } catch (CrmApi.ApiError e) {
            status = e.status;
            text = gson.toJson(e.toJson());
        } catch (RuntimeException e) {
            status = 500;
            text = gson.toJson(new CrmApi.ApiError(500, "Server error", String.valueOf(e)).toJson());
        }
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static JsonObject readBody(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buffer.write(chunk, 0, n);
        }
        String text = new String(buffer.toByteArray(), StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) {
            return new JsonObject();
        }
        try {
            JsonElement parsed = JsonParser.parseString(text);
            if (parsed.isJsonObject()) {
                return parsed.getAsJsonObject();
            }
        } catch (JsonSyntaxException ignored) {
            // reported below
        }
        throw new CrmApi.ApiError(400, "Bad request", "Body must be a JSON object");
    }

    /** Repeated keys such as workflow_id[] keep every value, in order. */
    private static Map<String, List<String>> parseQuery(String raw) throws IOException {
        Map<String, List<String>> query = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return query;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            List<String> values = query.get(key);
            if (values == null) {
                values = new ArrayList<>();
                query.put(key, values);
            }
            values.add(value);
        }
        return query;
    }
}
