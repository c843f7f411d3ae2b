// Stand-in for the app's stats server (stats-server.example), which can't be had here.
// Answers "OK" to GET /stats/add_stat.php and prints the parameters it got; anything else is 404.
// Run: java stubs/StatsServer.java [port]   (port 80 by default)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class StatsServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", StatsServer::handle);
        server.start();
        System.out.println("stats server listening on port " + port);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        boolean stat = "GET".equals(exchange.getRequestMethod())
                && "/stats/add_stat.php".equals(exchange.getRequestURI().getPath());
        if (stat) {
            StringBuilder line = new StringBuilder("stat:");
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    line.append(' ').append(URLDecoder.decode(pair, StandardCharsets.UTF_8));
                }
            }
            System.out.println(line);
        }
        byte[] body = (stat ? "OK" : "not found").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(stat ? 200 : 404, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
