/*
 * Stand-in (test class path): the app's update server, a small HTTP server on 127.0.0.1 at a free
 * port. It answers GET /app_base/api/v1/platforms/<platform>/apps/<app name>/versions/newest with
 * the newest version it has been given for that platform and app, as
 * {"data":{"versionName", "detailEN", "detailZH", "detailZHTW"}}, and 404 when it has none.
 * Repeated slashes in the path count as one, as on common web servers. Point the app at it with
 * System.setProperty("lercenker.update.server", server.getBaseUrl()).
 */
package com.pelveren.standin.update;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInUpdateServer {

    private static final Pattern NEWEST =
            Pattern.compile("^/app_base/api/v1/platforms/([^/]+)/apps/([^/]+)/versions/newest$");

    private final HttpServer server;
    /** "platform/app name" to the newest version's JSON object. */
    private final Map<String, JsonObject> newest = new HashMap<>();
    private final AtomicInteger requests = new AtomicInteger();

    private StandInUpdateServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static StandInUpdateServer start() throws IOException {
        return new StandInUpdateServer();
    }

    /**
     * The address to give the app, ending in "/" like the app's own default.
     */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * Publishes a version as the newest of this app on this platform, replacing the one before.
     */
    public synchronized void publish(String platform, String appName, String versionName,
                                     String detailEN, String detailZH, String detailZHTW) {
        JsonObject data = new JsonObject();
        data.addProperty("versionName", versionName);
        data.addProperty("detailEN", detailEN);
        data.addProperty("detailZH", detailZH);
        data.addProperty("detailZHTW", detailZHTW);
        newest.put(platform + "/" + appName, data);
    }

    /**
     * How many requests the server has received.
     */
    public int getRequestCount() {
        return requests.get();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        // The raw request target, so that a leading "//" is not taken for a host name.
        String target = exchange.getRequestURI().toString();
        int query = target.indexOf('?');
        String path = URLDecoder.decode(query < 0 ? target : target.substring(0, query), StandardCharsets.UTF_8)
                .replaceAll("/{2,}", "/");
        Matcher matcher = NEWEST.matcher(path);
        JsonObject data = null;
        if ("GET".equals(exchange.getRequestMethod()) && matcher.matches()) {
            synchronized (this) {
                data = newest.get(matcher.group(1) + "/" + matcher.group(2));
            }
        }
        byte[] body;
        int status;
        if (data != null) {
            JsonObject answer = new JsonObject();
            answer.add("data", data);
            body = answer.toString().getBytes(StandardCharsets.UTF_8);
            status = 200;
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        } else {
            body = new byte[0];
            status = 404;
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
