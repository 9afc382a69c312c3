/*
 * A plain stand-in for the ad service, for trying the SDK on this machine. It is not the real
 * service: it answers every ad request with the same file and only prints what is reported.
 *
 *   java stubs/AdServer.java [port] [ads.json] [folder]
 *
 * POST /ads     answers the ads file (default stubs/ads.json)
 * POST /report  prints the report and answers {}
 * GET  /<name>  serves the file from the folder (default stubs/files), with Range for resumes
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

public class AdServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path ads = Paths.get(args.length > 1 ? args[1] : "stubs/ads.json");
        Path folder = Paths.get(args.length > 2 ? args[2] : "stubs/files").toAbsolutePath().normalize();

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, ads, folder);
            } catch (IOException e) {
                System.out.println("failed: " + e);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("ad server stand-in on http://localhost:" + port + "/");
    }

    static void handle(HttpExchange exchange, Path ads, Path folder) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (exchange.getRequestMethod().equals("POST")) {
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("POST " + path + " " + request);
            if (path.equals("/ads")) {
                send(exchange, 200, Files.readAllBytes(ads));
            } else if (path.equals("/report")) {
                send(exchange, 200, "{}".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, new byte[0]);
            }
            return;
        }

        Path file = folder.resolve(path.substring(1)).normalize();
        if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
            System.out.println("GET " + path + " 404");
            send(exchange, 404, new byte[0]);
            return;
        }
        byte[] body = Files.readAllBytes(file);
        String range = exchange.getRequestHeaders().getFirst("Range");
        int from = range == null ? 0 : Integer.parseInt(range.replaceAll("[^0-9]", ""));
        System.out.println("GET " + path + (range == null ? "" : " from byte " + from));
        if (from > 0) {
            exchange.getResponseHeaders().set("Content-Range",
                    "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
            send(exchange, 206, Arrays.copyOfRange(body, Math.min(from, body.length), body.length));
        } else {
            send(exchange, 200, body);
        }
    }

    static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
