/*
 * Overrides isAutoMeasureEnabled to always return true, so that under wrap_content RecyclerView
 * sizes itself by measuring its children instead of taking all the space offered.
 */
package com.pelveren.lercenker.common.view;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * A linear layout manager for lists in wrap_content windows: it measures its rows, so the list
 * is only as tall (or wide) as they are.
 */
public class WrapLayoutManager extends LinearLayoutManager {

    public WrapLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return true;
    }
}
