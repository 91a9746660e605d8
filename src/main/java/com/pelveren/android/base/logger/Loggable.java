/*
 * A single-method filter that AndroidLogAdapter and DiskLogAdapter consult; with none set, they
 * take every line.
 */
package com.pelveren.android.base.logger;

/**
 * Filter of an adapter: which priorities (android.util.Log constants) and tags it takes.
 */
public interface Loggable {

    boolean isLoggable(int priority, String tag);
}
