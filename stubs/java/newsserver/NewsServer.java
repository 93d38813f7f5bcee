/*
 * Stand-in for the news server behind NewsApi (the vendor's ad/news server, outside and not to be had).
 * GET /?catalog_id=..&protocol=2&locale=..&from=yyyy-MM-dd[&devel=1] answers the news of a data file
 * (a JSON array in NewsParser's format; items with "devel": true only for devel=1) dated from "from" on,
 * that carry a text in the query's language; a data file that is not JSON is served as it is.
 * (The app asks for at most a week back: keep the dates of the data file recent.)
 * POST /sign and /sign_out are recorded (requests, and a line on stdout) and answered 200.
 * Run (org.json comes from android-all):
 *   java -cp target/classes:<android-all jar> newsserver.NewsServer 8080 stubs/news-data.json
 * and point the app at it with -Dnews.host=http://127.0.0.1:8080
 */
package newsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewsServer {
    /** The requests received, e.g. "GET /?catalog_id=1180&..." or "POST /sign gcm=1&...". */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final HttpServer server;
    private final File dataFile;

    private NewsServer(HttpServer server, File dataFile) {
        this.server = server;
        this.dataFile = dataFile;
    }

    /** Start on 127.0.0.1:port (0: a free port, see port()). */
    public static NewsServer start(int port, File dataFile) throws IOException {
        final NewsServer news = new NewsServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0), dataFile);
        news.server.createContext("/", exchange -> news.handle(exchange));
        news.server.start();
        return news;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String request = method + " " + exchange.getRequestURI() + (body.isEmpty() ? "" : " " + body);
        requests.add(request);
        System.out.println("news server: " + request);

        int code = 200;
        String answer = "OK";
        if ("POST".equals(method) && ("/sign".equals(path) || "/sign_out".equals(path))) {
            code = params(body).containsKey("registration_id") ? 200 : 400;
        } else if ("GET".equals(method) && "/".equals(path)) {
            Map<String, String> q = params(query);
            if (q.get("catalog_id") == null || !"2".equals(q.get("protocol")) || q.get("from") == null) {
                code = 400;
                answer = "catalog_id, protocol=2 and from are needed";
            } else {
                answer = news(q);
            }
        } else {
            code = 404;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String news(Map<String, String> q) throws IOException {
        String data = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
        try {
            JSONArray items = new JSONArray(data);
            JSONArray answer = new JSONArray();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                if (item.optBoolean("devel") && !"1".equals(q.get("devel"))) continue;
                if (item.getString("date").compareTo(q.get("from")) < 0) continue;
                JSONArray texts = item.getJSONArray("texts");
                for (int j = 0; j < texts.length(); j++) {
                    String locale = texts.getJSONObject(j).getString("locale");
                    if (locale.split("[-_]")[0].equalsIgnoreCase(String.valueOf(q.get("locale")))) {
                        answer.put(item);
                        break;
                    }
                }
            }
            return answer.toString();
        } catch (JSONException e) {
            return data;
        }
    }

    private static Map<String, String> params(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null || query.isEmpty()) return params;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    public static void main(String[] args) throws IOException {
        NewsServer news = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("news server on http://127.0.0.1:" + news.port() + " serving " + args[1]);
    }
}
