/*
 * Installs itself as the list's fling listener and adds a scroll listener; both paths end in
 * scrollBy, which smooth-scrolls by the offset ScaleLayoutManager reports for a position. A
 * settled scroll centres the current position, and a fling is consumed and turned into a one-item
 * move. With any other layout manager everything is a no-op.
 */
package com.pelveren.lercenker.common.util;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Snaps a list laid out by ScaleLayoutManager so that one item rests in the centre: when a scroll
 * settles, and on a fling, which moves one item towards the fling.
 */
public class CenterSnapHelper extends RecyclerView.OnFlingListener {

    private RecyclerView mRecyclerView;
    /** Set when the list moved, so a settle that follows a snap does not snap again. */
    private boolean mScrolled = false;

    /**
     * Registered only on the attached list and removed when another list is attached.
     */
    private final RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            // When the snap's own smooth scroll ends, this runs once more; if the item is then
            // centred the offset is 0 and scrollBy stops there.
            if (newState == RecyclerView.SCROLL_STATE_IDLE && mScrolled) {
                mScrolled = false;
                snapToCentre();
            }
        }

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            if (dx != 0 || dy != 0) {
                mScrolled = true;
            }
        }
    };

    /**
     * Starts snapping the given list (null stops it) and snaps it now. Attaching the list that is
     * already attached does nothing.
     */
    public void attachToRecyclerView(RecyclerView recyclerView) {
        // Attaching the same list twice would add a second scroll listener, so it returns early.
        if (mRecyclerView == recyclerView) {
            return;
        }
        if (mRecyclerView != null) {
            mRecyclerView.removeOnScrollListener(mScrollListener);
            mRecyclerView.setOnFlingListener(null);
        }
        mRecyclerView = recyclerView;
        if (mRecyclerView != null) {
            // Checked after the old list is released; RecyclerView holds one fling listener, so
            // this throws rather than replacing another one.
            if (mRecyclerView.getOnFlingListener() != null) {
                throw new IllegalStateException("An instance of OnFlingListener already set.");
            }
            mRecyclerView.addOnScrollListener(mScrollListener);
            mRecyclerView.setOnFlingListener(this);
            // Snaps at once so a list attached while between items starts centred.
            snapToCentre();
        }
    }

    @Override
    public boolean onFling(int velocityX, int velocityY) {
        ScaleLayoutManager layoutManager = getLayoutManager();
        if (layoutManager == null || mRecyclerView.getAdapter() == null) {
            return false;
        }
        // Only the axis the layout manager scrolls counts.
        int velocity = layoutManager.canScrollHorizontally() ? velocityX : velocityY;
        int minVelocity = mRecyclerView.getMinFlingVelocity();
        // A slow fling is not consumed: returning false lets RecyclerView fling normally, and the
        // settle that follows snaps.
        if (Math.abs(velocity) < minVelocity) {
            return false;
        }
        // One item towards the fling, whatever its speed: from position 3, a positive velocity
        // targets 4 and a negative one 2.
        int target = layoutManager.getCurrentPosition() + (velocity > 0 ? 1 : -1);
        // Clamped to the list: at position 0 a backward fling targets 0 and just recentres; with
        // 10 items the top is 9; an empty list gives 0.
        target = Math.max(0, Math.min(target, layoutManager.getItemCount() - 1));
        scrollBy(layoutManager, layoutManager.getOffsetToPosition(target));
        // true consumes the fling, so RecyclerView does not run its own.
        return true;
    }

    private void snapToCentre() {
        ScaleLayoutManager layoutManager = getLayoutManager();
        if (layoutManager == null) {
            return;
        }
        scrollBy(layoutManager, layoutManager.getOffsetToPosition(layoutManager.getCurrentPosition()));
    }

    private void scrollBy(ScaleLayoutManager layoutManager, int delta) {
        // Zero means already in place; skipping it also ends the settle-and-snap cycle.
        if (delta == 0) {
            return;
        }
        if (layoutManager.canScrollHorizontally()) {
            mRecyclerView.smoothScrollBy(delta, 0);
        } else if (layoutManager.canScrollVertically()) {
            mRecyclerView.smoothScrollBy(0, delta);
        }
    }

    private ScaleLayoutManager getLayoutManager() {
        // No list, or a layout manager of another type, makes every snap a no-op.
        if (mRecyclerView == null || !(mRecyclerView.getLayoutManager() instanceof ScaleLayoutManager)) {
            return null;
        }
        return (ScaleLayoutManager) mRecyclerView.getLayoutManager();
    }
}
