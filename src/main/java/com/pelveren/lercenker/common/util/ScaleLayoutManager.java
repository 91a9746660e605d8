package com.pelveren.lercenker.common.util;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * A carousel: items of one size in a row (or column), the current one in the centre at full size
 * and its neighbours shrinking with their distance from the centre. The scroll offset runs from 0
 * (first item centred) to (count - 1) * interval (last item centred). setScrollable(false) stops
 * the user from scrolling it; scrollToPosition still moves it.
 */
public class ScaleLayoutManager extends RecyclerView.LayoutManager {

    /** The scale of an item one interval or more away from the centre. */
    private static final float MIN_SCALE = 0.8f;

    private final int mItemSpace;
    private final int mOrientation;
    private boolean mScrollable = true;

    /** Width (height when vertical) of one item, measured on the first layout. */
    private int mItemSize;
    private int mOffset;
    private int mPendingPosition = RecyclerView.NO_POSITION;

    public ScaleLayoutManager(Context context, int itemSpace, int orientation) {
        mItemSpace = itemSpace;
        mOrientation = orientation;
    }

    public void setScrollable(boolean scrollable) {
        mScrollable = scrollable;
    }

    /**
     * @return the position of the item nearest the centre
     */
    public int getCurrentPosition() {
        int interval = getInterval();
        if (interval <= 0) {
            return mPendingPosition == RecyclerView.NO_POSITION ? 0 : mPendingPosition;
        }
        int position = Math.round(mOffset / (float) interval);
        return Math.max(0, Math.min(position, getItemCount() - 1));
    }

    /**
     * @return the distance to scroll to bring the item at position into the centre
     */
    int getOffsetToPosition(int position) {
        return position * getInterval() - mOffset;
    }

    private boolean isHorizontal() {
        return mOrientation == RecyclerView.HORIZONTAL;
    }

    private int getInterval() {
        return mItemSize + mItemSpace;
    }

    private int getMaxOffset() {
        return Math.max(0, (getItemCount() - 1) * getInterval());
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT,
                RecyclerView.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return true;
    }

    @Override
    public boolean canScrollHorizontally() {
        return mScrollable && isHorizontal();
    }

    @Override
    public boolean canScrollVertically() {
        return mScrollable && !isHorizontal();
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (state.getItemCount() == 0) {
            removeAndRecycleAllViews(recycler);
            mOffset = 0;
            return;
        }
        if (mItemSize == 0) {
            View first = recycler.getViewForPosition(0);
            addView(first);
            measureChildWithMargins(first, 0, 0);
            mItemSize = isHorizontal() ? getDecoratedMeasuredWidth(first) : getDecoratedMeasuredHeight(first);
            removeAndRecycleView(first, recycler);
        }
        if (mPendingPosition != RecyclerView.NO_POSITION) {
            mOffset = mPendingPosition * getInterval();
            mPendingPosition = RecyclerView.NO_POSITION;
        }
        mOffset = Math.max(0, Math.min(mOffset, getMaxOffset()));
        layoutItems(recycler);
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return isHorizontal() ? scrollBy(dx, recycler) : 0;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return isHorizontal() ? 0 : scrollBy(dy, recycler);
    }

    private int scrollBy(int delta, RecyclerView.Recycler recycler) {
        if (getChildCount() == 0 || delta == 0) {
            return 0;
        }
        int target = Math.max(0, Math.min(mOffset + delta, getMaxOffset()));
        int consumed = target - mOffset;
        mOffset = target;
        layoutItems(recycler);
        return consumed;
    }

    @Override
    public void scrollToPosition(int position) {
        if (position < 0 || position >= getItemCount()) {
            return;
        }
        if (mItemSize == 0) {
            mPendingPosition = position;
        } else {
            mOffset = position * getInterval();
        }
        requestLayout();
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        int delta = getOffsetToPosition(position);
        if (isHorizontal()) {
            recyclerView.smoothScrollBy(delta, 0);
        } else {
            recyclerView.smoothScrollBy(0, delta);
        }
    }

    /**
     * Places every item that shows around the centre and scales it by its distance from there.
     */
    private void layoutItems(@NonNull RecyclerView.Recycler recycler) {
        detachAndScrapAttachedViews(recycler);
        int interval = getInterval();
        int length = isHorizontal() ? getWidth() - getPaddingLeft() - getPaddingRight()
                : getHeight() - getPaddingTop() - getPaddingBottom();
        int start = isHorizontal() ? getPaddingLeft() : getPaddingTop();
        int centre = start + length / 2;
        for (int i = 0; i < getItemCount(); i++) {
            int distance = i * interval - mOffset;
            int itemStart = centre - mItemSize / 2 + distance;
            if (itemStart + mItemSize < start || itemStart > start + length) {
                continue;
            }
            View child = recycler.getViewForPosition(i);
            addView(child);
            measureChildWithMargins(child, 0, 0);
            if (isHorizontal()) {
                int top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()
                        - getDecoratedMeasuredHeight(child)) / 2;
                layoutDecoratedWithMargins(child, itemStart, top, itemStart + mItemSize,
                        top + getDecoratedMeasuredHeight(child));
            } else {
                int left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()
                        - getDecoratedMeasuredWidth(child)) / 2;
                layoutDecoratedWithMargins(child, left, itemStart,
                        left + getDecoratedMeasuredWidth(child), itemStart + mItemSize);
            }
            float away = interval > 0 ? Math.min(1f, Math.abs(distance) / (float) interval) : 0f;
            float scale = 1f - (1f - MIN_SCALE) * away;
            child.setScaleX(scale);
            child.setScaleY(scale);
        }
        for (RecyclerView.ViewHolder holder : new ArrayList<>(recycler.getScrapList())) {
            recycler.recycleView(holder.itemView);
        }
    }
}
