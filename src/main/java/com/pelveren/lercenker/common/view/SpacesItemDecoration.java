/*
 * Adds mSpace pixels to the left of adapter position 0 and to the right of position count - 1, and
 * nothing elsewhere. The count is fixed at construction, so it must match the adapter's size for
 * the trailing space to land on the last item.
 */
package com.pelveren.lercenker.common.view;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Leaves a space before the first item and after the item at count - 1 of a horizontal list, so
 * that the strip can scroll its ends clear of the edges.
 */
public class SpacesItemDecoration extends RecyclerView.ItemDecoration {

    private final int mSpace;
    private final int mCount;

    public SpacesItemDecoration(int space, int count) {
        mSpace = space;
        mCount = count;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // With a single item (count 1), position 0 gets space on both sides.
        outRect.left = position == 0 ? mSpace : 0;
        outRect.right = position == mCount - 1 ? mSpace : 0;
    }
}
