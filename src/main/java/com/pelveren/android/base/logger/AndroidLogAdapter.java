/*
 * Logcat adapter made by its Builder; its filter, when one is set, decides which lines pass, and
 * Logger calls log only for lines that isLoggable accepted.
 */
package com.pelveren.android.base.logger;

import android.util.Log;

/**
 * Sends lines to logcat under one tag.
 */
public class AndroidLogAdapter implements LogAdapter {

    private final String tag;
    private final Loggable loggable;

    private AndroidLogAdapter(Builder builder) {
        tag = builder.tag;
        loggable = builder.loggable;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public boolean isLoggable(int priority, String tag) {
        // Without a loggable every line passes; a null tag falls back to the adapter's own tag,
        // which is "Logger" unless the builder set another.
        return loggable == null || loggable.isLoggable(priority, tag == null ? this.tag : tag);
    }

    @Override
    public void log(int priority, String tag, String message) {
        // Log.println takes the priority as given, so Logger's Log.DEBUG to Log.ERROR constants
        // map straight onto logcat levels.
        Log.println(priority, tag == null ? this.tag : tag, message);
    }

    public static class Builder {

        private String tag = "Logger";
        private Loggable loggable;

        public Builder tag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder loggable(Loggable loggable) {
            this.loggable = loggable;
            return this;
        }

        public AndroidLogAdapter build() {
            return new AndroidLogAdapter(this);
        }
    }
}
