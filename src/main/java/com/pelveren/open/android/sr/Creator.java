/*
 * Static factory that stores a context once through init and hands it to each new FrameExtractor,
 * while Trim needs none. If createFrameExtractor runs before init, the extractor gets a null
 * context and falls back to a density of 1.
 */
package com.pelveren.open.android.sr;

import android.content.Context;

/**
 * Entry point of the video editing components.
 * <p>
 * Call {@link #init(Context)} once when the application starts, then create a {@link Trim} with
 * {@link #createTrim()} or a {@link FrameExtractor} with {@link #createFrameExtractor()}.
 * </p>
 */
public final class Creator {

    private static Context sContext;

    private Creator() {
    }

    /**
     * Keeps the application context; the frame extractor sizes its thumbnails from its display.
     *
     * @param context any context of the application
     */
    public static void init(Context context) {
        // Falls back to the given context when it has no application context; keeping the
        // application context avoids pinning an Activity in a static field.
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * @return a new {@link Trim}
     */
    public static Trim createTrim() {
        return new Trim();
    }

    /**
     * @return a new {@link FrameExtractor}
     */
    public static FrameExtractor createFrameExtractor() {
        return new FrameExtractor(sContext);
    }
}
