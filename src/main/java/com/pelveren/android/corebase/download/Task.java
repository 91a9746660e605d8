/*
 * Drives one HTTP download through a small state machine. start queues run on the XHttp pool; run
 * streams the body into a temporary file beside the target and renames it on success; pause or
 * cancel can stop it from another thread at any point. The task's lock guards state changes and
 * the final rename, while volatile fields carry progress from the worker to readers on other
 * threads. Every change is written to TaskDB with the target as key, and each outcome is posted to
 * the TaskListener on the main thread.
 */
package com.pelveren.android.corebase.download;

import android.os.Handler;
import android.os.Looper;

import com.pelveren.android.base.logger.Logger;
import com.pelveren.android.base.net.XHttp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.Future;

/**
 * One download: fetches {@code url} into {@code target + tmpSuffix} through {@link XHttp} and keeps
 * its {@link TaskEntity} in {@link TaskDB} while it runs.
 * <p>
 * Targets carry a {@code _tmp_<millis>} marker before each dot of the file name; on success the
 * file takes its final name with every marker removed. Built with {@link Builder}.
 * </p>
 */
public class Task {

    /**
     * A task begins as IDLE; WAITING and RUNNING are the active states, and start accepts every
     * other state except COMPLETED, so a paused, failed or canceled task can be queued again.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_WAITING = 1;
    public static final int STATE_RUNNING = 2;
    public static final int STATE_PAUSED = 3;
    public static final int STATE_CANCELED = 4;
    public static final int STATE_COMPLETED = 5;
    public static final int STATE_ERROR = 6;

    /** The marker a target carries until the download is complete. */
    private static final String TMP_MARKER = "_tmp_\\d+";
    /** Without a known length, progress is reported and stored after every this many bytes. */
    private static final long UNKNOWN_LENGTH_STEP = 64 * 1024;

    private final XHttp http;
    private final TaskDB db;
    private final String tag;
    private final String url;
    private final String target;
    private final String tmpSuffix;
    private final boolean resumable;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Written by the worker thread and read by the getters and the main thread, hence volatile.
     */
    private volatile long downloadedSize;
    private volatile long totalSize;
    private volatile String filePath;
    private volatile int state = STATE_IDLE;
    private volatile boolean clearRecord;
    /**
     * Set only while run holds an open connection, so stop can disconnect it and unblock a pending
     * read.
     */
    private volatile HttpURLConnection connection;
    private Future<?> future;
    private TaskListener listener;

    private Task(Builder builder) {
        http = builder.http;
        db = builder.db;
        tag = builder.tag;
        url = builder.url;
        target = builder.target;
        tmpSuffix = builder.tmpSuffix == null ? "" : builder.tmpSuffix;
        resumable = builder.resumable;
        downloadedSize = builder.downloadedSize;
        totalSize = builder.totalSize;
        listener = builder.listener;
        // filePath starts as the target and changes only once the rename succeeds.
        filePath = target;
    }

    public String getTag() {
        return tag;
    }

    /**
     * @return where the file is: the target until it completes, then its final name
     */
    public String getFilePath() {
        return filePath;
    }

    public long getDownloadedSize() {
        return downloadedSize;
    }

    /**
     * @return the length of the file, -1 or 0 while unknown
     */
    public long getTotalSize() {
        return totalSize;
    }

    public int getState() {
        return state;
    }

    public void setListener(TaskListener listener) {
        this.listener = listener;
    }

    /**
     * Queues the download; it starts when the client has a free slot. Does nothing while it is
     * queued or running, or once complete.
     */
    public synchronized void start() {
        // A resumable task that is started again continues from downloadedSize; a task that is not
        // resumable starts again from byte 0.
        if (state == STATE_WAITING || state == STATE_RUNNING || state == STATE_COMPLETED) {
            return;
        }
        state = STATE_WAITING;
        // A clearRecord left by an earlier cancel is dropped, so a later pause cannot act on it.
        clearRecord = false;
        // The record is written before queuing, so it exists even if the call never leaves the
        // queue.
        save();
        future = http.enqueue(this::run);
    }

    /**
     * Stops a queued or running download, keeping its record and partial file.
     */
    public void pause() {
        stop(STATE_PAUSED, false);
    }

    /**
     * Stops the download for good.
     *
     * @param clearRecord also drop its record and its partial file
     */
    public void cancel(boolean clearRecord) {
        stop(STATE_CANCELED, clearRecord);
    }

    private void stop(int newState, boolean clear) {
        synchronized (this) {
            // Pausing works only on a queued or running task; canceling works in any state except
            // COMPLETED or CANCELED, so a second cancel is ignored.
            if (state == STATE_COMPLETED || state == STATE_CANCELED
                    || (newState == STATE_PAUSED && state != STATE_WAITING && state != STATE_RUNNING)) {
                return;
            }
            int oldState = state;
            state = newState;
            clearRecord = clear;
            // A running worker owns the cleanup: stopped() is left to its catch block, so the
            // record is saved and the listener told only once.
            if (oldState == STATE_RUNNING) {
                // The worker sees the new state when its read fails or returns, and ends the task.
                HttpURLConnection running = connection;
                // connection can still be null if the worker has not opened it yet; the worker
                // then skips the read loop, throws "stopped" under the lock and reaches the same
                // cleanup.
                if (running != null) {
                    running.disconnect();
                }
                return;
            }
            if (future != null) {
                // false does not interrupt a thread; if run has already begun, its own check for
                // WAITING returns at once.
                future.cancel(false);
            }
        }
        // Called outside the lock, since it writes to the database.
        stopped();
    }

    /**
     * Ends a paused or canceled task: keeps or drops what it left, then reports.
     */
    private void stopped() {
        if (state == STATE_CANCELED && clearRecord) {
            // The partial file is target + tmpSuffix, the same name run writes to.
            new File(target + tmpSuffix).delete();
            db.taskDao().delete(target);
        } else {
            save();
        }
        // The state is copied now because the posted report runs later, when a restart may already
        // have changed it.
        final int endState = state;
        post(() -> {
            if (endState == STATE_PAUSED) {
                listener.onPause(this);
            } else {
                listener.onCancel(this);
            }
        });
    }

    private void run() {
        synchronized (this) {
            // A call that leaves the queue after a pause or cancel finds the state no longer
            // WAITING and does nothing.
            if (state != STATE_WAITING) {
                return;
            }
            state = STATE_RUNNING;
        }
        File tmpFile = new File(target + tmpSuffix);
        try {
            // Without resumable, every run starts at byte 0 and overwrites the temporary file.
            long from = resumable ? downloadedSize : 0;
            connection = http.open(url, from);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            // A 200 answer means the server sent the whole body despite the Range header, so
            // writing starts over from 0 instead of appending.
            if (code == HttpURLConnection.HTTP_OK) {
                from = 0;
            }
            long length = connection.getContentLengthLong();
            // For example, resuming at 1,000 with a Content-Length of 4,000 gives a total of
            // 5,000; a missing length gives -1.
            totalSize = length < 0 ? -1 : from + length;
            downloadedSize = from;
            File dir = tmpFile.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            save();
            // Reported and stored about once per percent.
            long step = Math.max(1, totalSize > 0 ? totalSize / 100 : UNKNOWN_LENGTH_STEP);
            long lastReport = from;
            // The file is appended to only when resuming from a byte above 0; otherwise the old
            // partial file is truncated.
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(tmpFile, from > 0)) {
                byte[] buffer = new byte[8192];
                int read;
                // Checking the state before each read lets a pause or cancel end the loop even
                // when the read itself did not fail.
                while (state == STATE_RUNNING && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    downloadedSize += read;
                    // With a total of 5,000,000 the step is 50,000 bytes; a total under 100 gives
                    // 0, raised to 1, so every read reports; an unknown or zero total uses 64 KB.
                    if (downloadedSize - lastReport >= step) {
                        lastReport = downloadedSize;
                        save();
                        reportProgress();
                    }
                }
            }
            // The rename happens under the lock, so a pause or cancel either comes before it or
            // finds the task complete.
            synchronized (this) {
                // The loop also ends without an error when the state changes; throwing here sends
                // the task down the stopped path in the catch block.
                if (state != STATE_RUNNING) {
                    throw new IOException("stopped");
                }
                // Checked only when the length is known: for example, 4,200 of 5,000 bytes means
                // the server closed early, and the task fails with the temporary file kept.
                if (totalSize >= 0 && downloadedSize != totalSize) {
                    throw new IOException("connection closed at " + downloadedSize + " of " + totalSize);
                }
                File targetFile = new File(target);
                // Every marker in the file name is removed, so "clip_tmp_1700.mp4" becomes
                // "clip.mp4"; markers in directory names are kept.
                File file = new File(targetFile.getParentFile(), targetFile.getName().replaceAll(TMP_MARKER, ""));
                // Any file already under the final name is deleted first, so the rename takes its
                // place.
                file.delete();
                if (!tmpFile.renameTo(file)) {
                    throw new IOException("cannot rename " + tmpFile + " to " + file);
                }
                // Makes the total known even when the server never sent a length.
                totalSize = downloadedSize;
                filePath = file.getPath();
                state = STATE_COMPLETED;
            }
            save();
            reportProgress();
            post(() -> listener.onComplete(this));
        } catch (Exception e) {
            boolean failed;
            synchronized (this) {
                // An exception while still RUNNING is a real failure; in any other state it came
                // from the disconnect of a pause or cancel.
                failed = state == STATE_RUNNING;
                if (failed) {
                    state = STATE_ERROR;
                }
            }
            if (failed) {
                Logger.w("download %s failed: %s", url, e);
                save();
                post(() -> listener.onError(this, e));
            } else {
                stopped();
            }
        } finally {
            // The field is cleared so that a later stop cannot disconnect a connection that has
            // already finished.
            HttpURLConnection finished = connection;
            connection = null;
            if (finished != null) {
                finished.disconnect();
            }
        }
    }

    private void reportProgress() {
        // The values are copied now so the main thread sees the sizes of this moment, not those of
        // a later read.
        final long downloaded = downloadedSize;
        final long total = totalSize;
        post(() -> listener.onProgress(this, downloaded, total));
    }

    private void save() {
        // Keyed by target, so each save replaces the task's previous row; the tmpSuffix is stored
        // in the fileName column.
        db.taskDao().save(new TaskEntity(target, tag, url, filePath, tmpSuffix, downloadedSize, totalSize));
    }

    /**
     * Runs a report on the main thread, if anyone listens.
     */
    private void post(Runnable report) {
        mainHandler.post(() -> {
            // The listener is read when the report runs, so a listener set or cleared after
            // posting decides whether the report is delivered.
            if (listener != null) {
                report.run();
            }
        });
    }

    public static class Builder {

        private final XHttp http;
        private final TaskDB db;
        private String tag;
        private String url;
        private String target;
        /**
         * downloadedSize and totalSize seed the task from a stored record, so a resumable task
         * continues from there.
         */
        private long downloadedSize;
        private long totalSize;
        private String tmpSuffix;
        private boolean resumable;
        private TaskListener listener;

        public Builder(XHttp http, TaskDB db) {
            this.http = http;
            this.db = db;
        }

        public Builder tag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        /**
         * @param target the path the file is written to, markers included
         */
        public Builder target(String target) {
            this.target = target;
            return this;
        }

        public Builder downloadedSize(long downloadedSize) {
            this.downloadedSize = downloadedSize;
            return this;
        }

        public Builder totalSize(long totalSize) {
            this.totalSize = totalSize;
            return this;
        }

        /**
         * @param tmpSuffix appended to the target while the file is being written
         */
        public Builder tmpSuffix(String tmpSuffix) {
            this.tmpSuffix = tmpSuffix;
            return this;
        }

        /**
         * @param resumable start again from the bytes already written instead of from zero
         */
        public Builder resumable(boolean resumable) {
            this.resumable = resumable;
            return this;
        }

        public Builder listener(TaskListener listener) {
            this.listener = listener;
            return this;
        }

        public Task build() {
            return new Task(this);
        }
    }
}
