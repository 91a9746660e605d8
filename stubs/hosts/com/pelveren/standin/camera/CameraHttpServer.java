/*
 * Stand-in (test class path): the web server of the stand-in trail camera, on 127.0.0.1 at a free
 * port. It serves the files of its storages (/file/<storage>/<dir>/<name>, with byte ranges),
 * their thumbnails (/thumb/...) and the live view of each work mode (/live/<mode>, one JPEG frame
 * per request).
 */
package com.pelveren.standin.camera;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;

final class CameraHttpServer {

    private final StandInCamera camera;
    private final HttpServer server;

    CameraHttpServer(StandInCamera camera) throws IOException {
        this.camera = camera;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/file/", this::serveFile);
        server.createContext("/thumb/", this::serveThumb);
        server.createContext("/live/", this::serveLive);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-camera-http");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    void stop() {
        server.stop(0);
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        File file = camera.fileForUrl(exchange.getRequestURI().getPath().substring("/file".length()));
        if (file == null || !file.isFile()) {
            send(exchange, 404, "text/plain", "not found".getBytes());
            return;
        }
        long length = file.length();
        long start = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String from = range.substring(6).split("-")[0];
            start = from.isEmpty() ? 0 : Math.min(Long.parseLong(from), length);
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(file));
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        int status = 200;
        if (start > 0) {
            status = 206;
            exchange.getResponseHeaders().set("Content-Range",
                    "bytes " + start + "-" + (length - 1) + "/" + length);
        }
        exchange.sendResponseHeaders(status, length - start == 0 ? -1 : length - start);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        }
    }

    private void serveThumb(HttpExchange exchange) throws IOException {
        File file = camera.fileForUrl(exchange.getRequestURI().getPath().substring("/thumb".length()));
        if (file == null || !file.isFile()) {
            send(exchange, 404, "text/plain", "not found".getBytes());
            return;
        }
        send(exchange, 200, "image/jpeg", CameraImages.thumbnail(file));
    }

    private void serveLive(HttpExchange exchange) throws IOException {
        byte[] frame = camera.liveFrame(exchange.getRequestURI().getPath().substring("/live/".length()));
        if (frame == null) {
            send(exchange, 503, "text/plain", "no stream".getBytes());
            return;
        }
        send(exchange, 200, "image/jpeg", frame);
    }

    private static String contentType(File file) {
        String name = file.getName().toUpperCase();
        if (name.endsWith(".JPG")) {
            return "image/jpeg";
        } else if (name.endsWith(".MP4")) {
            return "video/mp4";
        }
        try {
            String probed = Files.probeContentType(file.toPath());
            return probed != null ? probed : "application/octet-stream";
        } catch (IOException e) {
            return "application/octet-stream";
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        try (InputStream ignored = exchange.getRequestBody()) {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
