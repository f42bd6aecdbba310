/*
 * Stand-in for the CMS server, which can't be had here: serves the two endpoints that the app's
 * ApiService calls, on 127.0.0.1, from a content file of tab-separated lines
 * "category<TAB>id<TAB>name" and "resource<TAB>id<TAB>title<TAB>categoryId" (# starts a comment).
 *   java stubs/CmsApiStub.java CONTENT_FILE PORT
 * GET /category/list and GET /resource/list?categoryId=ID (all resources when ID is empty) answer
 * {"data":{"data":[…]}}.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.StringJoiner;

public class CmsApiStub {

    public static void main(String[] args) throws IOException {
        List<String[]> rows = Files.readAllLines(Path.of(args[0])).stream()
                .filter(line -> !line.isBlank() && !line.startsWith("#")).map(line -> line.split("\t")).toList();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.createContext("/category/list", exchange -> reply(exchange, list(rows, "category", "name", "")));
        server.createContext("/resource/list", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            String categoryId = query != null && query.startsWith("categoryId=") ? query.substring(11) : "";
            reply(exchange, list(rows, "resource", "title", categoryId));
        });
        server.start();
        System.out.println("CMS API stand-in on http://127.0.0.1:" + args[1] + "/");
    }

    static String list(List<String[]> rows, String kind, String label, String categoryId) {
        StringJoiner items = new StringJoiner(",", "{\"data\":{\"data\":[", "]}}");
        for (String[] row : rows) {
            if (row[0].equals(kind) && (categoryId.isEmpty() || row.length > 3 && row[3].equals(categoryId))) {
                items.add("{\"id\":" + quote(row[1]) + ",\"" + label + "\":" + quote(row[2]) + "}");
            }
        }
        return items.toString();
    }

    static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return out.append('"').toString();
    }

    static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (var out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
