/*
 * Stand-in for the report server, which cannot be had here: it takes each uploaded report, stores
 * it in a folder and answers with the report's number.
 *
 * An upload is a POST whose body is the PNG picture, with the comment and the email as the query
 * parameters "comment" and "email". Report n is stored as n.png and n.txt (email, then comment).
 *
 * Run: java stubs/reportserver/ReportServer.java PORT FOLDER   (listens on 127.0.0.1)
 */
package reportserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class ReportServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Report server on http://127.0.0.1:" + server.getAddress().getPort() + "/reports, storing in " + args[1]);
    }

    /**
     * Starts the server on 127.0.0.1 (port 0 takes a free one), storing the reports in folder.
     */
    public static HttpServer start(int port, final File folder) throws IOException {
        folder.mkdirs();
        final AtomicInteger count = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/reports", exchange -> {
            byte[] picture = exchange.getRequestBody().readAllBytes();
            if (!"POST".equals(exchange.getRequestMethod()) || picture.length == 0) {
                answer(exchange, 400, "Not an upload: POST the PNG picture as the body");
                return;
            }
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            int number = count.incrementAndGet();
            Files.write(new File(folder, number + ".png").toPath(), picture);
            String text = query.getOrDefault("email", "") + "\n" + query.getOrDefault("comment", "") + "\n";
            Files.write(new File(folder, number + ".txt").toPath(), text.getBytes(StandardCharsets.UTF_8));
            answer(exchange, 200, String.valueOf(number));
        });
        server.start();
        return server;
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> values = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] nameAndValue = pair.split("=", 2);
                values.put(nameAndValue[0], nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
