// Stand-in for the Discord webhook of [discord] commandLog: plain, written from Arcana Hub's callers alone.
package host;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * An HTTP server on 127.0.0.1 that prints each POST it receives as one line,
 * "webhook: USERNAME: CONTENT" (newlines shown as \n), and answers 204 as Discord does.
 * Run it with: java -cp (the launcher's class path) host.Webhook --port N
 */
public final class Webhook implements AutoCloseable {
    private final HttpServer http;

    private Webhook(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", exchange -> {
            try (exchange) {
                if (!exchange.getRequestMethod().equals("POST")) {
                    exchange.sendResponseHeaders(405, -1);
                    return;
                }
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String line;
                try {
                    JsonObject post = JsonParser.parseString(body).getAsJsonObject();
                    line = post.get("username").getAsString() + ": " + post.get("content").getAsString();
                } catch (RuntimeException notJson) {
                    exchange.sendResponseHeaders(400, -1);
                    return;
                }
                System.out.println("webhook: " + line.replace("\n", "\\n"));
                exchange.sendResponseHeaders(204, -1);
            }
        });
        http.start();
    }

    /** Starts the webhook on this port (0: any free port). */
    public static Webhook start(int port) throws IOException {
        return new Webhook(port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    @Override
    public void close() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        Webhook webhook = start(args.length == 2 && args[0].equals("--port") ? Integer.parseInt(args[1]) : 0);
        System.out.println("Webhook on http://127.0.0.1:" + webhook.port() + "/");
    }
}
