/*
 * Static facade over a shared list of adapters: each call formats its message once, appends a
 * stack trace in the throwable variant, and offers the text to every adapter that accepts the
 * priority. Adapters must be added before lines are wanted; until then every call returns without
 * formatting.
 */
package com.pelveren.android.base.logger;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * printf-style logging facade that hands every line to each added adapter.
 */
public final class Logger {

    /**
     * Copy-on-write, so a thread adding an adapter never disturbs another thread iterating in log;
     * an adapter added twice writes each line twice.
     */
    private static final List<LogAdapter> adapters = new CopyOnWriteArrayList<>();

    private Logger() {
    }

    public static void addLogAdapter(LogAdapter adapter) {
        adapters.add(adapter);
    }

    public static void d(String message, Object... args) {
        log(Log.DEBUG, null, message, args);
    }

    public static void i(String message, Object... args) {
        log(Log.INFO, null, message, args);
    }

    public static void w(String message, Object... args) {
        log(Log.WARN, null, message, args);
    }

    public static void e(String message, Object... args) {
        log(Log.ERROR, null, message, args);
    }

    public static void e(Throwable throwable, String message, Object... args) {
        log(Log.ERROR, throwable, message, args);
    }

    private static void log(int priority, Throwable throwable, String message, Object... args) {
        if (adapters.isEmpty()) {
            return;
        }
        String text = message == null ? "" : message;
        if (args != null && args.length > 0) {
            try {
                // For example, d("%d files", "x") throws IllegalFormatConversionException, and "%d
                // files" is logged unformatted.
                text = String.format(text, args);
            } catch (RuntimeException e) {
                // A bad format must not take the caller down; the raw text is still worth keeping.
            }
        }
        if (throwable != null) {
            text = text + "\n" + Log.getStackTraceString(throwable);
        }
        for (LogAdapter adapter : adapters) {
            // The tag is always null here, so each adapter filters and writes under its own
            // default tag.
            if (adapter.isLoggable(priority, null)) {
                adapter.log(priority, null, text);
            }
        }
    }
}
