/*
 * Stand-in for the supermarket queue server that the app talks to
 * (http://queue-server.example:8081 and http://queue-api.example:8081).
 * It is not the real server: a small working replacement on the JDK's HTTP server,
 * with its users, tokens and queues in memory, serving only the endpoints that the app requests.
 * Start it alone on 127.0.0.1:8081 with: java stubs/queueserver/QueueServer.java
 */
package queueserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;

public class QueueServer {

    /** The queue types that the app sends, and the minutes that one customer takes at each. */
    private static final String[] QUEUE_TYPES = {"butcher", "bakery", "diary", "primary"};
    private static final int[] MINUTES_PER_CUSTOMER = {4, 2, 3, 5};

    private final Map<String, String> passwords = new HashMap<>();
    private final Set<String> tokens = new HashSet<>();
    /** supermarketID + "/" + queueType: the user ids in order of arrival */
    private final Map<String, List<String>> queues = new HashMap<>();
    /** supermarketID + "/" + userID: the positions that the user's previous check saw */
    private final Map<String, String> checkedPositions = new HashMap<>();
    private final HttpServer server;

    private QueueServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static QueueServer start(int port) throws IOException {
        return new QueueServer(port);
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        start(port);
        System.out.println("Queue server stand-in listening on 127.0.0.1:" + port);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String path = exchange.getRequestURI().getPath();
        String user = params.get("user");
        switch (path) {
            case "/api/users/register":
                passwords.put(user, params.get("password"));
                reply(exchange, 200, "registered");
                return;
            case "/api/users/authenticate":
                if (user != null && passwords.containsKey(user) && passwords.get(user).equals(params.get("password"))) {
                    String token = UUID.randomUUID().toString();
                    tokens.add(token);
                    reply(exchange, 200, "{\"token\": \"" + token + "\"}");
                } else {
                    reply(exchange, 401, "wrong user or password");
                }
                return;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
            reply(exchange, 401, "not authenticated");
            return;
        }
        String supermarket = params.get("supermarketID");
        String userId = params.get("userID");
        String type = params.get("queueType");
        switch (path) {
            case "/api/supermarket/pushUserToQueue": {
                List<String> queue = queues.computeIfAbsent(supermarket + "/" + type, k -> new ArrayList<>());
                if (queue.contains(userId)) {
                    reply(exchange, 200, "already on " + type + " queue");
                } else {
                    queue.add(userId);
                    reply(exchange, 200, "Added to " + type + " queue");
                }
                return;
            }
            case "/api/supermarket/updateQueueChanges": {
                List<String> queue = queues.getOrDefault(supermarket + "/" + type, List.of());
                if (!queue.isEmpty() && queue.get(0).equals(userId)) {
                    queue.remove(0);
                    reply(exchange, 200, "please proceed");
                } else {
                    reply(exchange, 200, "please wait for your turn");
                }
                return;
            }
            case "/api/supermarket/getUserPositionsOnQueues":
                reply(exchange, 200, positions(supermarket, userId));
                return;
            case "/api/supermarket/checkForQueueChanges": {
                String now = positions(supermarket, userId);
                String before = checkedPositions.put(supermarket + "/" + userId, now);
                reply(exchange, 200, "{\"changed\": " + !now.equals(before) + "}");
                return;
            }
            default:
                reply(exchange, 404, "no such endpoint");
        }
    }

    /** The user's place in each queue (0 at the head, -1 when not in it) and the minutes to wait. */
    private String positions(String supermarket, String userId) {
        StringJoiner json = new StringJoiner(", ", "{", "}");
        for (int i = 0; i < QUEUE_TYPES.length; i++) {
            int position = queues.getOrDefault(supermarket + "/" + QUEUE_TYPES[i], List.of()).indexOf(userId);
            json.add("\"" + QUEUE_TYPES[i] + "Position\": " + position);
            json.add("\"" + QUEUE_TYPES[i] + "EstimatedTime\": " + (position < 0 ? -1 : position * MINUTES_PER_CUSTOMER[i]));
        }
        return json.toString();
    }

    private static Map<String, String> form(String body) {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
                (body.startsWith("{") ? "application/json" : "text/plain") + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
