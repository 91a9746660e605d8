/*
 * Holds each thumb as a fraction from 0 to 1 of the absolute range and converts between fraction,
 * value and pixel. On ACTION_DOWN a touch picks the nearer thumb, and MOVE and UP move that thumb
 * while keeping the minimum-shoot gap; changes go to the listener. onDraw shades the area outside
 * the selection, frames the selection and writes the start and end times. The two fractions are
 * the only state shared by drawing, touch and the value getters. setStartEndTime changes only the
 * labels, never the thumbs.
 */
package com.pelveren.lercenker.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.pelveren.lercenker.common.util.DateUtil;

/**
 * A bar with two thumbs that select a time range between an absolute minimum and maximum, laid over
 * the thumbnail strip of the trimmer. The part outside the selection is shaded, and the selection
 * can never be narrower than the minimum shoot time.
 */
public class RangeSeekBarView extends View {

    /** The two thumbs. */
    public enum Thumb {
        MIN, MAX
    }

    /**
     * Told of every change of the selection, with the MotionEvent action that made it.
     */
    public interface OnRangeSeekBarChangeListener {
        void onRangeSeekBarValuesChanged(RangeSeekBarView bar, long minValue, long maxValue, int action,
                                         boolean isMin, Thumb pressedThumb);
    }

    /**
     * Sizes in dp and sp. The constructor turns them into pixels with the display density.
     */
    private static final int BAR_HEIGHT_DP = 56;
    private static final int THUMB_WIDTH_DP = 10;
    private static final int TEXT_SIZE_SP = 10;

    private final long mAbsoluteMinValue;
    private final long mAbsoluteMaxValue;
    private final float mThumbWidth;
    private final int mBarHeight;
    private final Paint mShadePaint = new Paint();
    private final Paint mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** Thumb positions as a fraction of the absolute range. */
    private double mNormalizedMin = 0d;
    private double mNormalizedMax = 1d;
    /**
     * The smallest allowed gap between the thumbs, as a fraction of the range. It stays 0, meaning
     * no gap, until setMinShootTime is called.
     */
    private double mMinShootFraction = 0d;
    /**
     * Label times in ms, divided by 1000 before formatting in onDraw. They are independent of the
     * thumb values.
     */
    private long mStartTime;
    private long mEndTime;
    private boolean mNotifyWhileDragging = false;
    /**
     * The thumb being dragged. It is set on ACTION_DOWN and cleared on UP or CANCEL; while it is
     * null, MOVE and UP change nothing.
     */
    private Thumb mPressedThumb;
    private OnRangeSeekBarChangeListener mListener;

    public RangeSeekBarView(Context context, long absoluteMinValue, long absoluteMaxValue) {
        super(context);
        mAbsoluteMinValue = absoluteMinValue;
        mAbsoluteMaxValue = absoluteMaxValue;
        float density = context.getResources().getDisplayMetrics().density;
        mThumbWidth = THUMB_WIDTH_DP * density;
        mBarHeight = (int) (BAR_HEIGHT_DP * density);
        mShadePaint.setColor(Color.argb(0x99, 0, 0, 0));
        mThumbPaint.setColor(Color.WHITE);
        mTextPaint.setColor(Color.WHITE);
        // scaledDensity makes the label size follow the user's font scale as well as the screen
        // density.
        mTextPaint.setTextSize(TEXT_SIZE_SP * context.getResources().getDisplayMetrics().scaledDensity);
        setFocusable(true);
    }

    public long getSelectedMinValue() {
        return toValue(mNormalizedMin);
    }

    public long getSelectedMaxValue() {
        return toValue(mNormalizedMax);
    }

    public void setSelectedMinValue(long value) {
        // Clamped to the range from 0 to the current max, so a value above the max is pulled down
        // to it. The minimum-shoot gap is applied only while dragging, in moveThumb, not here.
        mNormalizedMin = Math.max(0d, Math.min(valueToNormalized(value), mNormalizedMax));
        invalidate();
    }

    public void setSelectedMaxValue(long value) {
        // Clamped to the range from the current min to 1, so a value below the min is raised to
        // it. No minimum-shoot gap is applied here either.
        mNormalizedMax = Math.min(1d, Math.max(valueToNormalized(value), mNormalizedMin));
        invalidate();
    }

    /**
     * Sets the times shown above the thumbs, in ms of the whole video.
     */
    public void setStartEndTime(long start, long end) {
        mStartTime = start;
        mEndTime = end;
    }

    /**
     * Sets the narrowest selection allowed, in the unit of the values.
     */
    public void setMinShootTime(long minShootTime) {
        long range = mAbsoluteMaxValue - mAbsoluteMinValue;
        // Example: a range of 0 to 60000 with minShootTime 3000 gives 0.05. A time longer than the
        // range is capped at 1, and an empty or reversed range gives 0.
        mMinShootFraction = range > 0 ? Math.min(1d, (double) minShootTime / range) : 0d;
    }

    public void setNotifyWhileDragging(boolean notifyWhileDragging) {
        mNotifyWhileDragging = notifyWhileDragging;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener listener) {
        mListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the offered width unless the spec is UNSPECIFIED, in which case it uses four bar
        // heights (224 dp). The height is the bar height unless an exact height is given.
        int width = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED
                ? MeasureSpec.getSize(widthMeasureSpec) : mBarHeight * 4;
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(heightMeasureSpec) : mBarHeight;
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float minX = toScreen(mNormalizedMin);
        float maxX = toScreen(mNormalizedMax);
        int height = getHeight();
        canvas.drawRect(0, 0, minX, height, mShadePaint);
        canvas.drawRect(maxX, 0, getWidth(), height, mShadePaint);
        // The top and bottom edges of the frame are a quarter of the thumb width thick, which is
        // 2.5 dp.
        float line = mThumbWidth / 4;
        canvas.drawRect(minX, 0, maxX, line, mThumbPaint);
        canvas.drawRect(minX, height - line, maxX, height, mThumbPaint);
        canvas.drawRect(minX - mThumbWidth / 2, 0, minX + mThumbWidth / 2, height, mThumbPaint);
        canvas.drawRect(maxX - mThumbWidth / 2, 0, maxX + mThumbWidth / 2, height, mThumbPaint);
        // The baseline sits a third of the text size below the centre, which roughly centres the
        // digits vertically.
        float textY = height / 2f + mTextPaint.getTextSize() / 3;
        canvas.drawText(DateUtil.convertTime(mStartTime / 1000), minX + mThumbWidth, textY, mTextPaint);
        String end = DateUtil.convertTime(mEndTime / 1000);
        // The end label is shifted left by its own measured width, so it ends one thumb width
        // before the max thumb. The start label begins one thumb width after the min thumb.
        canvas.drawText(end, maxX - mThumbWidth - mTextPaint.measureText(end), textY, mTextPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A touch more than two thumb widths away from both thumbs starts no drag and goes
                // to the default handling.
                mPressedThumb = thumbAt(event.getX());
                if (mPressedThumb == null) {
                    return super.onTouchEvent(event);
                }
                setPressed(true);
                if (getParent() != null) {
                    // Stops a scrolling parent from taking the drag over as a scroll.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                notifyChange(MotionEvent.ACTION_DOWN);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mPressedThumb != null) {
                    moveThumb(event.getX());
                    // MOVE reports only after setNotifyWhileDragging(true), while DOWN and UP
                    // always report.
                    if (mNotifyWhileDragging) {
                        notifyChange(MotionEvent.ACTION_MOVE);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mPressedThumb != null) {
                    moveThumb(event.getX());
                    setPressed(false);
                    notifyChange(MotionEvent.ACTION_UP);
                    // Cleared only after the notify, so the listener still sees which thumb was
                    // released.
                    mPressedThumb = null;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // CANCEL sends no notification, and the thumb keeps the position its last MOVE
                // gave it.
                setPressed(false);
                mPressedThumb = null;
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    /**
     * Moves the pressed thumb to x, keeping it inside the bar and at least the minimum shoot time
     * away from the other thumb.
     */
    private void moveThumb(float x) {
        double value = screenToNormalized(x);
        if (mPressedThumb == Thumb.MIN) {
            // Example: with max at 0.8 and a gap of 0.05, min cannot pass 0.75. If the gap is
            // wider than max, the upper bound turns negative and the clamp holds min at 0.
            mNormalizedMin = Math.max(0d, Math.min(value, mNormalizedMax - mMinShootFraction));
        } else {
            // The mirror case: max stays at least the gap above min and is capped at 1.
            mNormalizedMax = Math.min(1d, Math.max(value, mNormalizedMin + mMinShootFraction));
        }
    }

    private void notifyChange(int action) {
        if (mListener != null) {
            // isMin is true only when the MIN thumb is pressed. Every caller runs while a thumb is
            // pressed, so pressedThumb is never null here.
            mListener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue(), action,
                    mPressedThumb == Thumb.MIN, mPressedThumb);
        }
    }

    /**
     * @return the thumb under x, the nearer one when both are in reach, or null
     */
    private Thumb thumbAt(float x) {
        float minDistance = Math.abs(x - toScreen(mNormalizedMin));
        float maxDistance = Math.abs(x - toScreen(mNormalizedMax));
        float reach = mThumbWidth * 2;
        if (minDistance > reach && maxDistance > reach) {
            return null;
        }
        // When both distances are equal, as with thumbs on top of each other, MAX is chosen.
        return minDistance < maxDistance ? Thumb.MIN : Thumb.MAX;
    }

    private long toValue(double normalized) {
        // Example: a range of 1000 to 11000 at fraction 0.25 gives 1000 + 0.25 × 10000 = 3500.
        return Math.round(mAbsoluteMinValue + normalized * (mAbsoluteMaxValue - mAbsoluteMinValue));
    }

    private double valueToNormalized(long value) {
        long range = mAbsoluteMaxValue - mAbsoluteMinValue;
        // An empty range maps every value to 0, which avoids a division by zero.
        return range == 0 ? 0d : (double) (value - mAbsoluteMinValue) / range;
    }

    private float toScreen(double normalized) {
        // Thumb centres run from half a thumb width to the width minus half a thumb width, so a
        // thumb at 0 or 1 stays fully visible. Example: with width 400 px and thumb 20 px, 0.5
        // maps to 10 + 0.5 × 380 = 200.
        return (float) (mThumbWidth / 2 + normalized * (getWidth() - mThumbWidth));
    }

    private double screenToNormalized(float x) {
        float usable = getWidth() - mThumbWidth;
        // Before layout the width is 0, so usable is negative; returning 0 avoids dividing by it.
        if (usable <= 0) {
            return 0d;
        }
        // The inverse of toScreen, clamped so a finger past either end pins the thumb to the end.
        return Math.max(0d, Math.min(1d, (x - mThumbWidth / 2) / usable));
    }
}
