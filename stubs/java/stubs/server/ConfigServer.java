/*
 * Stand-in for the config host, which lies outside this project. It serves
 * POST /api/config/<package>/<package>.config.json on 127.0.0.1 with the config it holds for that
 * package (put in by a caller, or a <package>.json file of a folder), 404 when it has none, and
 * keeps the last posted body and a count of requests.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ConfigServer {
    private final HttpServer server;
    private final Map<String, String> configs = new ConcurrentHashMap<>();
    private final AtomicInteger requests = new AtomicInteger();
    private volatile String lastBody;

    public ConfigServer(File folder) throws IOException {
        File[] files = folder == null ? null : folder.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            String name = files[i].getName();
            if (name.endsWith(".json")) {
                put(name.substring(0, name.length() - 5), new String(Files.readAllBytes(files[i].toPath()), StandardCharsets.UTF_8));
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/config/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                lastBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                requests.incrementAndGet();
                String[] parts = exchange.getRequestURI().getPath().split("/");
                String config = null;
                if ("POST".equals(exchange.getRequestMethod()) && parts.length == 5 && parts[4].equals(parts[3] + ".config.json")) {
                    config = configs.get(parts[3]);
                }
                byte[] body = (config == null ? "not found" : config).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(config == null ? 404 : 200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    public void put(String packageName, String config) {
        configs.put(packageName, config);
    }

    public String getLastBody() {
        return lastBody;
    }

    public int getRequestCount() {
        return requests.get();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
