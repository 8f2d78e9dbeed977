package com.zenterel.keyboard;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * A stand-in for the KLIPY GIF API, for local runs and tests. On 127.0.0.1 it answers
 * <key>/gifs/trending and <key>/gifs/search?q=... in the JSON shape KlipyClient parses, from a
 * catalogue of tiny GIFs it draws itself (one plain colour each, named cat, dog, sun...); a search
 * keeps the names that contain the query. /media/<name>.gif serves the GIF files, anything else
 * gets 404. Point the app at it with -Dbkey.klipyHost=http://127.0.0.1:<port>/
 * Run: java stubs/com/zenterel/keyboard/KlipyStub.java [port]
 */
public final class KlipyStub {
    private static final String[] NAMES = {"cat", "dog", "sun", "moon", "car", "tree", "fish", "star"};
    private static final int[] COLOURS = {0xE57373, 0x8D6E63, 0xFFD54F, 0x90A4AE, 0x64B5F6, 0x81C784, 0x4DD0E1, 0xBA68C8};

    /** Starts the stand-in on the given port (0 picks a free one) and returns the server. */
    public static HttpServer start(int port) throws IOException {
        Map<String, byte[]> gifs = new LinkedHashMap<>();
        for (int i = 0; i < NAMES.length; i++) gifs.put(NAMES[i], gif(new Color(COLOURS[i])));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            // The whole request target: with an empty key the path starts with "//", which
            // getPath() would take for a host.
            String path = exchange.getRequestURI().toString().split("\\?")[0];
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/media/";
            String file = path.startsWith("/media/") ? path.substring(7).replace(".gif", "") : "";
            if (gifs.containsKey(file)) {
                send(exchange, "image/gif", gifs.get(file));
            } else if (path.endsWith("/gifs/trending") || path.endsWith("/gifs/search")) {
                String query = path.endsWith("search") ? query(exchange).toLowerCase() : "";
                StringBuilder items = new StringBuilder();
                for (String name : gifs.keySet()) {
                    if (!name.contains(query)) continue;
                    String url = "{\"gif\":{\"url\":\"" + base + name + ".gif\"}}";
                    items.append(items.length() == 0 ? "" : ",")
                            .append("{\"file\":{\"sm\":").append(url)
                            .append(",\"md\":").append(url).append("}}");
                }
                String json = "{\"result\":true,\"data\":{\"data\":[" + items + "]}}";
                send(exchange, "application/json", json.getBytes(StandardCharsets.UTF_8));
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static String query(HttpExchange exchange) {
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            if (pair.startsWith("q=")) return URLDecoder.decode(pair.substring(2), StandardCharsets.UTF_8);
        }
        return "";
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // A 48x48 GIF: a square of the colour with a white dot in the middle.
    private static byte[] gif(Color colour) throws IOException {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, 48, 48);
        g.setColor(Color.WHITE);
        g.fillOval(16, 16, 16, 16);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "gif", out);
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
        System.out.println("KLIPY stand-in at http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
}
