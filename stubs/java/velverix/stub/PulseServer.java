package velverix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the SDK's server, https://a.pulse-analytics.example/, which cannot be
 * had here. A small HTTPS server on 127.0.0.1:443 (the build maps the host name there
 * and trusts its self-signed certificate). It registers devices, keeps every request
 * it is sent per device in order, and serves each device the profile and campaigns
 * held in stubs/data/sync.json with that device's id filled in.
 */
public final class PulseServer {

    /** One request as the server saw it. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params;
        public final Map<String, String> headers;
        public final String body;

        Request(String method, String path, Map<String, String> params, Map<String, String> headers, String body) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.headers = headers;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + params + (body.startsWith("[") || body.startsWith("{") ? " " + body : "");
        }
    }

    private static HttpsServer server;
    private static final Map<String, List<Request>> received = new LinkedHashMap<>();
    private static final Map<String, String> userIds = new HashMap<>();

    private PulseServer() {
    }

    /** Starts the server unless it is running. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", PulseServer::handle);
        server.start();
    }

    /** Stops answering until the next start(). */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** What the server was sent for this device, in order. */
    public static synchronized List<Request> received(String deviceId) {
        List<Request> list = received.get(deviceId);
        return list == null ? new ArrayList<Request>() : new ArrayList<>(list);
    }

    /** How many requests the server has received in all. */
    public static synchronized int requestCount() {
        int count = 0;
        for (List<Request> list : received.values()) {
            count += list.size();
        }
        return count;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        Map<String, String> params = new LinkedHashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        if (!body.startsWith("[") && !body.startsWith("{")) {
            parseForm(body, params);
        }
        Map<String, String> headers = new HashMap<>();
        for (String name : exchange.getRequestHeaders().keySet()) {
            headers.put(name, exchange.getRequestHeaders().getFirst(name));
        }
        String deviceId = exchange.getRequestHeaders().getFirst("X-AppICE-Auth-DeviceId");
        if (deviceId == null || deviceId.isEmpty()) {
            deviceId = params.getOrDefault("device_id", "");
        }
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        synchronized (PulseServer.class) {
            received.computeIfAbsent(deviceId, k -> new ArrayList<>())
                    .add(new Request(method, path, params, headers, body));
        }

        int status = 200;
        String answer = "{\"result\":\"Success\"}";
        if (path.equals("/i/V1/initialize") && method.equals("GET")) {
            String id = params.get("device_id");
            if (id == null || id.isEmpty()) {
                status = 400;
                answer = "{\"result\":\"Failure\",\"error\":\"device_id missing\"}";
            } else {
                answer = "{\"result\":\"Success\",\"user_id\":\"" + userId(id) + "\"}";
            }
        } else if (path.equals("/i/V1/sync") && method.equals("GET")) {
            String data = new String(Files.readAllBytes(Paths.get(System.getProperty("stub.data"))), StandardCharsets.UTF_8);
            answer = data.replace("{{device_id}}", deviceId);
        } else if (!method.equals("POST") || !(path.equals("/i") || path.equals("/i/V1/record")
                || path.equals("/i/V1/devicemeta") || path.equals("/i/V1/campaignresponse"))) {
            status = 404;
            answer = "{\"result\":\"Failure\",\"error\":\"not found\"}";
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static synchronized String userId(String deviceId) {
        return userIds.computeIfAbsent(deviceId, k -> "user-" + (userIds.size() + 1));
    }

    private static void parseForm(String form, Map<String, String> into) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
