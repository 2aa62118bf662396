// Stand-in for the app's proxy backend, which can't be had here: not the real service. It answers
// NetService's GET /config?id=ID&locale=LOCALE with the JSON of a Config, one proxy of the locale
// (us, uk, ca, ch; "all" takes any of them) chosen from the id, and 404 for an unknown locale.
// Start: java stubs/ConfigServer.java [port]   (port 8080 by default, on localhost only)
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigServer {

    static final Map<String, List<String>> PROXIES = Map.of(
            "us", List.of("us-east.proxy.test:3128", "us-west.proxy.test:3128"),
            "uk", List.of("london.proxy.test:8080"),
            "ca", List.of("toronto.proxy.test:3128", "montreal.proxy.test:8080"),
            "ch", List.of("zurich.proxy.test:3128"));

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        List<String> all = new ArrayList<>();
        PROXIES.keySet().stream().sorted().forEach(locale -> all.addAll(PROXIES.get(locale)));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/config", exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
            String locale = query.getOrDefault("locale", "");
            List<String> choices = locale.equals("all") ? all : PROXIES.get(locale);
            if (choices == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                String[] proxy = choices.get(Math.floorMod(query.getOrDefault("id", "").hashCode(), choices.size())).split(":");
                byte[] body = ("{\"host\":\"" + proxy[0] + "\",\"port\":" + proxy[1] + "}").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        System.out.println("ConfigServer on http://localhost:" + port + "/");
    }
}
