package stubs;

import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the app's push test service, which can't be had here (the app names it at
 * https://api.widgets.example; the ping_base_url setting points the app at this one on 127.0.0.1).
 * It answers POST api/v1/firebase/ping with the JSON body {"id": registration id} as the service
 * does: it has a PING message ({"source": "PING", "value": ...}) sent to that id through the
 * messaging stand-in and replies 200 with a line of text; an id the messaging stand-in does not
 * know gets 404. Any other path gets 404.
 */
public final class PingStandIn implements Closeable {
    private final HttpServer server;
    private final MessagingStandIn messaging;
    private final List<String> pinged = Collections.synchronizedList(new ArrayList<>());

    public static PingStandIn start(MessagingStandIn messaging) throws IOException {
        return new PingStandIn(messaging);
    }

    private PingStandIn(MessagingStandIn messaging) throws IOException {
        this.messaging = messaging;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The registration ids pinged so far, in order. */
    public List<String> pinged() {
        return new ArrayList<>(pinged);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 404;
        String reply = "{\"error\":\"not found\"}";
        if (exchange.getRequestMethod().equals("POST") && exchange.getRequestURI().getPath().equals("/api/v1/firebase/ping")) {
            String id;
            try (InputStream in = exchange.getRequestBody()) {
                id = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                        .getAsJsonObject().get("id").getAsString();
            }
            pinged.add(id);
            if (messaging.send(id, Map.of("source", "PING", "value", "pong"))) {
                code = 200;
                reply = "Ping sent to " + id;
            } else {
                reply = "{\"error\":\"unknown registration id\"}";
            }
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
