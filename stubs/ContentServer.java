/*
 * Stand-in for the content server and the Squishlist REST API, for the demo and the tests.
 * Run: java ContentServer.java <port> <served folder> <news data file>
 * It listens on 127.0.0.1 only. Everything under "/" is served from the folder; "/squish/auth/"
 * hands out a token and "/squish/rest/" answers squish.project.getFields and
 * squish.project.search for the project "bsinews" from the news data file, a tab-separated file
 * with one item a line:
 *   id  status  start(yyyy-MM-dd)  end(yyyy-MM-dd)  island choices(comma ids)  database
 *   visible_client  visible_web  subject  description
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ContentServer {

    /** The fields of the project "bsinews": id, name, type, and the island choices. */
    private static final Object[][] FIELDS = {
        {7012, "display_id", "integer"}, {7013, "subject", "text"}, {7024, "description", "text"},
        {7029, "database", "text"}, {7030, "start_date", "date"}, {7031, "end_date", "date"},
        {7032, "visible_client", "boolean"}, {7033, "visible_web", "boolean"}, {7540, "island", "multiselect"}};
    private static final String[][] ISLAND_CHOICES = {{"1", "Launcher"}, {"2", "Web"}, {"3", "Mobile"}};

    private static final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private static Path newsFile;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path root = Paths.get(args[1]).toAbsolutePath().normalize();
        newsFile = Paths.get(args[2]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> serveFile(exchange, root));
        server.createContext("/squish/auth/", exchange -> {
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            send(exchange, 200, "{\"token\":\"" + token + "\"}");
        });
        server.createContext("/squish/rest/", ContentServer::rest);
        server.start();
        System.out.println("Content server on http://127.0.0.1:" + port + "/ serving " + root);
    }

    private static void serveFile(HttpExchange exchange, Path root) throws IOException {
        String path = URLDecoder.decode(exchange.getRequestURI().getPath(), StandardCharsets.UTF_8);
        Path file = root.resolve(path.substring(1)).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            send(exchange, 404, "Not found: " + path);
            return;
        }
        exchange.sendResponseHeaders(200, Files.size(file));
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file, out);
        }
    }

    private static void rest(HttpExchange exchange) throws IOException {
        Map<String, List<String>> query = parseQuery(exchange.getRequestURI().getRawQuery());
        if (!tokens.contains(first(query, "token"))) {
            send(exchange, 401, "{\"error\":\"invalid token\"}");
        } else if (!"bsinews".equals(first(query, "prj"))) {
            send(exchange, 404, "{\"error\":\"unknown project\"}");
        } else if ("squish.project.getFields".equals(first(query, "method"))) {
            send(exchange, 200, fields());
        } else if ("squish.project.search".equals(first(query, "method"))) {
            send(exchange, 200, search(query));
        } else {
            send(exchange, 400, "{\"error\":\"unknown method\"}");
        }
    }

    private static String fields() {
        List<String> out = new ArrayList<>();
        for (Object[] field : FIELDS) {
            String json = "{\"id\":" + field[0] + ",\"name\":\"" + field[1] + "\",\"type\":\"" + field[2] + "\",\"bug_field\":null";
            if ((Integer) field[0] == 7540) {
                List<String> choices = new ArrayList<>();
                for (String[] choice : ISLAND_CHOICES) {
                    choices.add("[" + choice[0] + "," + quote(choice[1]) + "]");
                }
                json += ",\"choices\":[" + String.join(",", choices) + "]";
            }
            out.add(json + "}");
        }
        return "[" + String.join(",", out) + "]";
    }

    /** Keeps the items that pass every filter of the query, and returns the fields it names. */
    private static String search(Map<String, List<String>> query) throws IOException {
        List<String> out = new ArrayList<>();
        for (String line : Files.readAllLines(newsFile, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] item = line.split("\t", -1);
            Map<String, String> values = new HashMap<>();
            values.put("status", item[1]);
            values.put("7030", item[2]);
            values.put("7031", item[3]);
            values.put("7540", item[4]);
            if (matches(query, values)) {
                Map<String, String> row = new LinkedHashMap<>();
                row.put("display_id", item[0]);
                row.put("subject", quote(item[8]));
                row.put("description", quote(item[9].replace("\\n", "\n")));
                row.put("database", item[5].isEmpty() ? "null" : quote(item[5]));
                row.put("start_date", quote(item[2]));
                row.put("visible_client", item[6]);
                row.put("visible_web", item[7]);
                List<String> pairs = new ArrayList<>();
                row.forEach((key, value) -> pairs.add(quote(key) + ":" + value));
                out.add("{" + String.join(",", pairs) + "}");
            }
        }
        return "[" + String.join(",", out) + "]";
    }

    private static boolean matches(Map<String, List<String>> query, Map<String, String> values) {
        for (String key : values.keySet()) {
            String wanted = first(query, key);
            if (wanted == null) {
                continue;
            }
            String operator = first(query, key + "_oper") == null ? "eq" : first(query, key + "_oper");
            String value = values.get(key);
            boolean ok;
            switch (operator) {
                case "lte":
                    ok = !LocalDate.parse(value).isAfter(parseDate(wanted));
                    break;
                case "gte":
                    ok = !LocalDate.parse(value).isBefore(parseDate(wanted));
                    break;
                case "any":
                    ok = Arrays.asList(value.split(",")).contains(wanted);
                    break;
                default:
                    ok = value.equals(wanted);
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    private static LocalDate parseDate(String text) {
        return LocalDate.parse(text, DateTimeFormatter.ofPattern("M/d/yyyy"));
    }

    private static Map<String, List<String>> parseQuery(String rawQuery) {
        Map<String, List<String>> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                String value = parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "";
                query.computeIfAbsent(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), k -> new ArrayList<>()).add(value);
            }
        }
        return query;
    }

    private static String first(Map<String, List<String>> query, String key) {
        List<String> values = query.get(key);
        return values == null ? null : values.get(0);
    }

    private static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\t': out.append("\\t"); break;
                default: out.append(c);
            }
        }
        return out.append('"').toString();
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
