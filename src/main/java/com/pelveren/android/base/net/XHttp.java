/*
 * Joins two separate jobs behind one builder: a fixed-size thread pool that runs queued download
 * calls, and a factory for GET connections that share one timeout and may ask for a byte range.
 * Task submits its run method through enqueue and opens its connection from inside that worker
 * thread.
 */
package com.pelveren.android.base.net;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * HTTP client the download tasks fetch with. Calls are queued and at most {@code maxRequests} of
 * them run at once; a connection gives up after {@code connectTimeout} seconds without an answer,
 * both while connecting and while reading.
 * <p>
 * Built with {@link #newBuilder()}.
 * </p>
 */
public class XHttp {

    private final int connectTimeout;
    private final ThreadPoolExecutor executor;

    private XHttp(Builder builder) {
        this.connectTimeout = builder.connectTimeout;
        // Core and maximum size are both maxRequests and the queue is unbounded, so extra calls
        // wait in the queue instead of starting threads; maxRequests must be at least 1, or the
        // ThreadPoolExecutor constructor throws IllegalArgumentException.
        executor = new ThreadPoolExecutor(builder.maxRequests, builder.maxRequests,
                30, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), runnable -> {
                    Thread thread = new Thread(runnable, "XHttp");
                    // Daemon threads do not keep the JVM running while calls are queued or
                    // running.
                    thread.setDaemon(true);
                    return thread;
                });
        // Idle workers end after 30 seconds, so a client with nothing to fetch holds no threads.
        executor.allowCoreThreadTimeOut(true);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Queues a call; it runs as soon as fewer than {@code maxRequests} calls are running.
     *
     * @return the future of the call, to take it out of the queue before it runs
     */
    public Future<?> enqueue(Runnable call) {
        // An exception thrown by the call is kept in the returned future and never reaches the
        // thread; Task catches its own errors inside run.
        return executor.submit(call);
    }

    /**
     * Opens a GET request.
     *
     * @param url      the address
     * @param fromByte the first byte wanted; above 0 a Range header asks for the rest only
     * @return the connection, not yet connected
     */
    public HttpURLConnection open(String url, long fromByte) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Seconds are turned into milliseconds: the default of 15 gives 15000 ms for connecting
        // and the same for each read.
        connection.setConnectTimeout(connectTimeout * 1000);
        connection.setReadTimeout(connectTimeout * 1000);
        if (fromByte > 0) {
            // For example, fromByte 1000 sends "Range: bytes=1000-", asking for everything from
            // byte 1000 to the end; the server may still answer 200 with the whole file.
            connection.setRequestProperty("Range", "bytes=" + fromByte + "-");
        }
        return connection;
    }

    public static class Builder {

        private int connectTimeout = 15;
        private int maxRequests = 3;

        /**
         * @param connectTimeout seconds
         */
        public Builder connectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public Builder maxRequests(int maxRequests) {
            this.maxRequests = maxRequests;
            return this;
        }

        public XHttp build() {
            return new XHttp(this);
        }
    }
}
