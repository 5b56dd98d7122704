// Stand-in of the ad server, for the tests and the README's example: a plain HTTP server on
// loopback, on the JDK's com.sun.net.httpserver. A form POST on /config gets the config of
// stubs/config.json and one on /ads the ads of stubs/ads.json, each as {"result":"0","data":...}
// with {base} filled in with the server's own address; /ad.png is a placeholder image.
// Run from the project's root: java stubs/java/adserver/StubAdServer.java PORT
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class StubAdServer {

    /** Starts the server on loopback; port 0 takes a free port. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
        server.createContext("/config", post(base, "stubs/config.json"));
        server.createContext("/ads", post(base, "stubs/ads.json"));
        server.createContext("/ad.png", exchange -> send(exchange, 200, "image/png", Files.readAllBytes(Paths.get("stubs/ad.png"))));
        server.start();
        return server;
    }

    /** Answers a form POST with the data of the file, its {base} filled in. */
    private static HttpHandler post(String base, String file) {
        return exchange -> {
            exchange.getRequestBody().readAllBytes();
            if (!exchange.getRequestMethod().equals("POST")) {
                send(exchange, 405, "text/plain", "POST only".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String data = Files.readString(Paths.get(file)).replace("{base}", base);
            String reply = "{\"result\":\"0\",\"data\":" + data + "}";
            send(exchange, 200, "application/json", reply.getBytes(StandardCharsets.UTF_8));
        };
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("Stand-in ad server on http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort());
    }
}
