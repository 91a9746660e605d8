/*
 * File adapter made by its Builder: each accepted line is appended, with a timestamp, level letter
 * and tag, to a file named after the current day in logFolderPath, so a new file begins when the
 * date changes. The writer is opened and closed for each line, and log is synchronized, so lines
 * from different threads never interleave.
 */
package com.pelveren.android.base.logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends the lines its loggable lets through to one file a day in the log folder.
 */
public class DiskLogAdapter implements LogAdapter {

    /**
     * Indexed by the android.util.Log priority constants: VERBOSE (2) gives "V", up to ASSERT (7),
     * which gives "A"; the empty entries at 0 and 1 cover values that are not Log levels.
     */
    private static final String[] LEVELS = {"", "", "V", "D", "I", "W", "E", "A"};

    private final String tag;
    private final Loggable loggable;
    private final String logFolderPath;

    private DiskLogAdapter(Builder builder) {
        tag = builder.tag;
        loggable = builder.loggable;
        logFolderPath = builder.logFolderPath;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public boolean isLoggable(int priority, String tag) {
        return loggable == null || loggable.isLoggable(priority, tag == null ? this.tag : tag);
    }

    @Override
    public synchronized void log(int priority, String tag, String message) {
        // logFolderPath has no default and must be set before the first line, since new File(null)
        // throws a NullPointerException.
        File folder = new File(logFolderPath);
        if (!folder.exists() && !folder.mkdirs()) {
            return;
        }
        Date now = new Date();
        // New formatters are made on every call because SimpleDateFormat is not thread-safe;
        // Locale.US keeps the digits ASCII whatever the device locale.
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now);
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(now);
        // Priorities outside the table are written as their number, so priority 9 gives "9/Logger:
        // ...".
        String level = priority >= 0 && priority < LEVELS.length ? LEVELS[priority] : String.valueOf(priority);
        // true opens the file for appending, so lines written earlier the same day are kept.
        try (Writer writer = new FileWriter(new File(folder, "log-" + day + ".log"), true)) {
            writer.write(time + " " + level + "/" + (tag == null ? this.tag : tag) + ": " + message + "\n");
        } catch (IOException e) {
            // Nowhere left to report a failing log write.
        }
    }

    public static class Builder {

        private String tag = "Logger";
        private Loggable loggable;
        private String logFolderPath;

        public Builder tag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder loggable(Loggable loggable) {
            this.loggable = loggable;
            return this;
        }

        public Builder logFolderPath(String logFolderPath) {
            this.logFolderPath = logFolderPath;
            return this;
        }

        public DiskLogAdapter build() {
            return new DiskLogAdapter(this);
        }
    }
}
