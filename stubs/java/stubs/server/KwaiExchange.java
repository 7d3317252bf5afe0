/*
 * Stand-in for the Kwai OpenRTB exchange, which lies outside this project. On 127.0.0.1 it
 * answers a bid request for a placement it knows with one bid built from that request (price at
 * the bid floor, image sized to the asked width and height), no bid (204) otherwise, serves the
 * ad's image, and counts hits on its tracker URLs.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class KwaiExchange {
    private final HttpServer server;
    private final Set<String> placements;
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();

    public KwaiExchange(String... placements) throws IOException {
        this.placements = new HashSet<>(Arrays.asList(placements));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/openrtb", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    JSONObject imp = request.getJSONArray("imp").getJSONObject(0);
                    String placement = imp.getString("tagid");
                    if (!KwaiExchange.this.placements.contains(placement)) {
                        exchange.sendResponseHeaders(204, -1);
                        exchange.close();
                        return;
                    }
                    reply(exchange, 200, bid(request.getString("id"), imp).toString().getBytes(StandardCharsets.UTF_8));
                } catch (Exception e) {
                    reply(exchange, 400, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                }
            }
        });
        server.createContext("/img", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String[] size = exchange.getRequestURI().getQuery().split("x");
                BufferedImage image = new BufferedImage(Integer.parseInt(size[0]), Integer.parseInt(size[1]), BufferedImage.TYPE_INT_RGB);
                java.awt.Graphics graphics = image.getGraphics();
                graphics.setColor(new Color(255, 152, 0));
                graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                reply(exchange, 200, png.toByteArray());
            }
        });
        server.createContext("/track/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                hits.computeIfAbsent(exchange.getRequestURI().getPath(), k -> new AtomicInteger()).incrementAndGet();
                reply(exchange, 200, new byte[0]);
            }
        });
        server.start();
    }

    private JSONObject bid(String requestId, JSONObject imp) throws Exception {
        String placement = imp.getString("tagid");
        JSONObject banner = imp.getJSONObject("banner");
        int w = Math.max(1, banner.optInt("w")), h = Math.max(1, banner.optInt("h"));
        String track = url() + "/track/";
        JSONArray assets = new JSONArray()
                .put(new JSONObject().put("id", 1).put("title", new JSONObject().put("text", "Ad for " + placement)))
                .put(new JSONObject().put("id", 2).put("img", new JSONObject().put("url", url() + "/img?" + w + "x" + h).put("w", w).put("h", h)))
                .put(new JSONObject().put("id", 3).put("data", new JSONObject().put("value", "Served by the exchange stand-in")));
        JSONObject nativeAd = new JSONObject()
                .put("assets", assets)
                .put("link", new JSONObject().put("url", url() + "/landing/" + placement)
                        .put("clicktrackers", new JSONArray().put(track + "click/" + placement)))
                .put("imptrackers", new JSONArray().put(track + "imp/" + placement));
        JSONObject bid = new JSONObject()
                .put("id", "bid-" + placement)
                .put("impid", imp.getString("id"))
                .put("price", imp.optDouble("bidfloor", 0))
                .put("lurl", track + "error/" + placement)
                .put("adm", new JSONObject().put("native", nativeAd).toString());
        return new JSONObject().put("id", requestId)
                .put("seatbid", new JSONArray().put(new JSONObject().put("bid", new JSONArray().put(bid))));
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** How often a tracker was hit, e.g. hits("imp", "p1"). */
    public int hits(String kind, String placement) {
        AtomicInteger count = hits.get("/track/" + kind + "/" + placement);
        return count == null ? 0 : count.get();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
