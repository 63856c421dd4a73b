// Stand-in for the game's score server (not rebuilt): keeps the scores submitted to it in memory and answers the
// scorecard with the best five. Listens on 127.0.0.1 only; run with the JDK alone: java stubs/ScoreServer.java PORT
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {
    private static final List<String[]> scores = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/backend/scoresubmission.asp", exchange -> {
            Map<String, String> query = query(exchange);
            synchronized (scores) {
                scores.add(new String[] {query.get("name"), query.getOrDefault("country", ""), query.get("score")});
            }
            reply(exchange, "OK");
        });
        server.createContext("/backend/globalhighscore1.asp", exchange -> {
            StringBuilder table = new StringBuilder();
            int count = 0;
            synchronized (scores) {
                scores.sort((a, b) -> Integer.parseInt(b[2]) - Integer.parseInt(a[2]));
                for (; count < Math.min(5, scores.size()); count++) {
                    String[] entry = scores.get(count);
                    table.append(entry[0]).append(',').append(entry[1]).append('-').append(entry[2]).append("~~");
                }
            }
            reply(exchange, table.append('{').append(count).toString());
        });
        server.start();
        System.out.println("score server stand-in on 127.0.0.1:" + args[0]);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
