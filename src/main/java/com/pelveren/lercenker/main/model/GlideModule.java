package com.pelveren.lercenker.main.model;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.c;

import unnamed.d4;
import unnamed.w00;
import unnamed.z00;

@z00
public class GlideModule extends d4 {

    private static final String DEFAULT_SOURCE_EXECUTOR_NAME = "source";

    /**
     * Superclass options are applied first, and the two builder calls then run on top of them.
     */
    @Override
    public void applyOptions(@NonNull Context context, @NonNull c builder) {
        super.applyOptions(context, builder);

        builder.v(w00.h(1, DEFAULT_SOURCE_EXECUTOR_NAME, w00.b.d));

        builder.o(2);
    }

}
