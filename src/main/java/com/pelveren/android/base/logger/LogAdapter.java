/*
 * The contract Logger drives: isLoggable is asked first, and log is called only when it returns
 * true.
 */
package com.pelveren.android.base.logger;

/**
 * One destination of {@link Logger}: it decides which lines it takes and writes them.
 */
public interface LogAdapter {

    boolean isLoggable(int priority, String tag);

    void log(int priority, String tag, String message);
}
