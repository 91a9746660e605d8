/*
 * Applies app-wide Glide settings: before Glide is built, this annotated module installs a
 * single-thread source executor and turns on verbose logging.
 */
package com.pelveren.lercenker.main.model;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.executor.GlideExecutor;
import com.bumptech.glide.module.AppGlideModule;

@com.bumptech.glide.annotation.GlideModule
public class GlideModule extends AppGlideModule {

    private static final String DEFAULT_SOURCE_EXECUTOR_NAME = "source";

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        super.applyOptions(context, builder);

        // With one thread, loads from the source run one at a time. Disk-cache loads use a
        // separate executor.
        builder.setSourceExecutor(GlideExecutor.newSourceExecutor(1, DEFAULT_SOURCE_EXECUTOR_NAME, GlideExecutor.UncaughtThrowableStrategy.DEFAULT));

        builder.setLogLevel(Log.VERBOSE);
    }

}
