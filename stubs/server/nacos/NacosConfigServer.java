/*
 * Stand-in for a Nacos config server, not Nacos itself: keeps configs in memory per tenant, group and
 * dataId, and answers the HTTP calls that nacos-client 1.4 makes to read, publish, delete and
 * long-poll configs. No login, no persistence, no cluster.
 * Run: java stubs/server/nacos/NacosConfigServer.java <port>   (port 0: any free port, printed)
 */
package nacos;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class NacosConfigServer {
    private static final String LINE = "\u0001";
    private static final String WORD = "\u0002";

    private final Map<String, String> configs = new ConcurrentHashMap<>();
    private final HttpServer server;

    public NacosConfigServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/nacos/v1/cs/configs", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Nacos config stand-in listening on 127.0.0.1:" + new NacosConfigServer(Integer.parseInt(args[0])).getPort());
    }

    private static String key(String tenant, String group, String dataId) {
        return (tenant == null ? "" : tenant) + WORD + group + WORD + dataId;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> params = params(exchange);
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            String key = key(params.get("tenant"), params.get("group"), params.get("dataId"));
            if (path.endsWith("/listener")) {
                listen(exchange, params.get("Listening-Configs"));
            } else if ("GET".equals(method)) {
                String content = configs.get(key);
                respond(exchange, content == null ? 404 : 200, content == null ? "config data not exist" : content);
            } else if ("POST".equals(method)) {
                changed(() -> configs.put(key, params.get("content")));
                respond(exchange, 200, "true");
            } else if ("DELETE".equals(method)) {
                changed(() -> configs.remove(key));
                respond(exchange, 200, "true");
            } else {
                respond(exchange, 405, method);
            }
        } catch (RuntimeException | InterruptedException e) {
            respond(exchange, 400, String.valueOf(e));
        }
    }

    private synchronized void changed(Runnable change) {
        change.run();
        notifyAll();
    }

    /**
     * Answers the listened configs whose md5 differs from the stored content, waiting for a change
     * until shortly before the client's long-polling timeout when none differs yet.
     */
    private void listen(HttpExchange exchange, String listening) throws IOException, InterruptedException {
        boolean hangUp = !"true".equals(exchange.getRequestHeaders().getFirst("Long-Pulling-Timeout-No-Hangup"));
        String timeout = exchange.getRequestHeaders().getFirst("Long-Pulling-Timeout");
        long deadline = System.currentTimeMillis() + (timeout == null ? 30000 : Long.parseLong(timeout)) - 500;
        String changed;
        synchronized (this) {
            changed = changedConfigs(listening);
            long wait;
            while (changed.isEmpty() && hangUp && (wait = deadline - System.currentTimeMillis()) > 0) {
                wait(wait);
                changed = changedConfigs(listening);
            }
        }
        respond(exchange, 200, URLEncoder.encode(changed, "UTF-8"));
    }

    private String changedConfigs(String listening) {
        StringBuilder changed = new StringBuilder();
        for (String entry : listening.split(LINE)) {
            String[] w = entry.split(WORD, -1);
            if (w.length < 3) {
                continue;
            }
            String tenant = w.length > 3 ? w[3] : null;
            if (!w[2].equals(md5(configs.get(key(tenant, w[1], w[0]))))) {
                changed.append(w[0]).append(WORD).append(w[1]);
                changed.append(tenant == null ? "" : WORD + tenant).append(LINE);
            }
        }
        return changed.toString();
    }

    private static String md5(String content) {
        if (content == null) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(content.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
        }
        String query = exchange.getRequestURI().getRawQuery();
        for (String form : new String[] { query, body.toString("UTF-8") }) {
            if (form == null || form.isEmpty()) {
                continue;
            }
            for (String pair : form.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return params;
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
