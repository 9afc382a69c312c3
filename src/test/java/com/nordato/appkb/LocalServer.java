/*
 * Runs an HTTP server on loopback on a free port. Every POST is logged as its path, a space and
 * its body. A POST to path ads is answered with the current ads JSON, and any other POST with {}.
 * A GET returns bytes from files, starting at the offset given in Range. Tests set ads and files
 * before the code under test calls, then query the logged posts through count.
 */
package com.nordato.appkb;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** The tests' ad server on loopback: POST answers "ads", records every body; GET serves files with Range. */
public class LocalServer {
    public final HttpServer server;
    public final List<String> posts = new CopyOnWriteArrayList<>();
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public volatile String ads = "{\"list\":[]}";

    public LocalServer() throws IOException {
        // Port 0 lets the OS pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        byte[] body;
        int code = 200;
        if (ex.getRequestMethod().equals("POST")) {
            posts.add(path + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            body = (path.equals("ads") ? ads : "{}").getBytes(StandardCharsets.UTF_8);
        } else if ((body = files.get(path)) == null) {
            code = 404;
            body = new byte[0];
        } else {
            String range = ex.getRequestHeaders().getFirst("Range");
            if (range != null) {
                // Keeps only the digits, so Range bytes=100- gives 100 and the reply is the tail
                // from byte 100 with status 206.
                int from = Integer.parseInt(range.replaceAll("\\D", ""));
                body = java.util.Arrays.copyOfRange(body, from, body.length);
                code = 206;
            }
        }
        // A length of -1 tells HttpServer to send no body, as for a 404 or an empty file.
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Posts to path whose body holds every given fragment. */
    public long count(String path, String... fragments) {
        return posts.stream().filter(p -> p.startsWith(path + " ")
                && java.util.Arrays.stream(fragments).allMatch(p::contains)).count();
    }
}
