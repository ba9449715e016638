// Stand-in for the app's server API (the maker's server, which can't be had here). It answers
// GET /servers with the servers of a CSV file, grouped by country, as the app's
// ServerApiClient expects. The file has a header line, then a line a server with the fields of
// VpnServer in its order (no commas inside a value); it is read again for each request.
// Run: java stubs/ServerApi.java stubs/servers.csv [port, 8080 by default]
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

public class ServerApi {

    static final String[] FIELDS = {"hostName", "ip", "score", "ping", "speed", "countryLong", "countryShort",
            "numVpnSessions", "uptime", "totalUsers", "totalTraffic", "logType", "configData"};
    static final Set<String> NUMBERS = Set.of("score", "ping", "speed", "numVpnSessions", "uptime", "totalUsers",
            "totalTraffic");

    public static void main(String[] args) throws IOException {
        Path file = Path.of(args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/servers", exchange -> {
            int status = 200;
            String body;
            try {
                body = serverGroups(Files.readAllLines(file));
            } catch (RuntimeException | IOException e) {
                status = 500;
                body = "{\"error\":" + quote(String.valueOf(e.getMessage())) + "}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        });
        server.start();
        System.out.println("Server API on http://localhost:" + port + "/ serving " + file);
    }

    static String serverGroups(List<String> lines) {
        Map<String, List<String>> groups = new LinkedHashMap<>();
        for (String line : lines.subList(1, lines.size())) {
            if (line.isBlank()) {
                continue;
            }
            String[] values = line.split(",", -1);
            if (values.length != FIELDS.length) {
                throw new IllegalArgumentException("Expected " + FIELDS.length + " fields: " + line);
            }
            StringJoiner server = new StringJoiner(",", "{", "}");
            for (int i = 0; i < FIELDS.length; i++) {
                String value = values[i].trim();
                server.add(quote(FIELDS[i]) + ":" + (NUMBERS.contains(FIELDS[i]) ? Long.parseLong(value) : quote(value)));
            }
            groups.computeIfAbsent(values[6].trim(), country -> new ArrayList<>()).add(server.toString());
        }
        StringJoiner json = new StringJoiner(",", "[", "]");
        groups.forEach((country, servers) ->
                json.add("{\"countryShort\":" + quote(country) + ",\"servers\":[" + String.join(",", servers) + "]}"));
        return json.toString();
    }

    static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
