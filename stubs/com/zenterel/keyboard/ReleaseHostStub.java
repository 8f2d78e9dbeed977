package com.zenterel.keyboard;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * A stand-in for the app's release host, for local runs and tests. It serves the files of one
 * folder by name (the version files and the APKs AppUpdater asks for) on 127.0.0.1, and answers
 * 404 for anything else. Run: java stubs/com/zenterel/keyboard/ReleaseHostStub.java folder [port]
 */
public final class ReleaseHostStub {
    /** Starts serving folder on the given port (0 picks a free one) and returns the server. */
    public static HttpServer start(File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Serving " + args[0] + " at http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
}
