/*
 * Lets download tests stop a transfer at a known point. Every answer goes through one handler that
 * counts itself in active and maxActive, writes the head of a generated body, then waits on the
 * shared gate semaphore. release opens the gate for good, close opens it and stops the server, and
 * url builds the address whose query the handler parses.
 */
package com.pelveren.android.corebase.download;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Test helper: an HTTP server on 127.0.0.1 serving {@code /<name>?size=N} as N bytes of
 * {@link #content}. Each answer sends its first kilobyte, then holds the rest until
 * {@link #release()}; it counts the answers running at once.
 */
public class TestFileServer implements AutoCloseable {

    public final AtomicInteger active = new AtomicInteger();
    public final AtomicInteger maxActive = new AtomicInteger();
    private final Semaphore gate = new Semaphore(0);
    private final HttpServer server;

    public TestFileServer() throws IOException {
        // Port 0 lets the system choose a free port; url reads it back from the server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each answer its own thread, so held answers never block new ones,
        // which the concurrency count needs.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            // The query must be exactly size=N; for example size=4096 gives a 4096-byte body.
            int size = Integer.parseInt(exchange.getRequestURI().getQuery().substring("size=".length()));
            // maxActive keeps the highest value active has ever reached.
            maxActive.accumulateAndGet(active.incrementAndGet(), Math::max);
            try (OutputStream out = exchange.getResponseBody()) {
                // Announces the full length up front; the client reads it as the total size.
                exchange.sendResponseHeaders(200, size);
                byte[] body = content(size);
                // For size 4096 the head is 1024; below 1024 the whole body goes out before the
                // gate and nothing is left after it.
                int head = Math.min(1024, size);
                out.write(body, 0, head);
                out.flush();
                // Each passing answer hands its permit straight back, so a single release lets
                // every held and later answer through.
                gate.acquireUninterruptibly();
                gate.release();
                out.write(body, head, size - head);
            } catch (IOException e) {
                // The client hung up (pause or cancel).
            } finally {
                // Decremented in finally so that a hang-up also lowers the count.
                active.decrementAndGet();
            }
        });
        server.start();
    }

    /** Lets every held answer, and every later one, send the rest of its bytes. */
    public void release() {
        gate.release();
    }

    public String url(String name, int size) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name + "?size=" + size;
    }

    public static byte[] content(int size) {
        byte[] body = new byte[size];
        for (int i = 0; i < size; i++) {
            // A fixed pattern, so tests can rebuild the expected bytes with content(size) and
            // compare them with the saved file.
            body[i] = (byte) (i * 31 + 7);
        }
        return body;
    }

    @Override
    public void close() {
        release();
        server.stop(0);
    }
}
