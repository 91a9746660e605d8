/*
 * A radio button that, after its normal drawing, paints a red filled circle of 4 dp radius while
 * the tip flag is on. The dot is placed from the bounds of the top compound drawable, or from the
 * padding when there is no top drawable.
 */
package com.pelveren.lercenker.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

/**
 * A tab button that can show a small red dot at the top right of its icon, for example when a new
 * app version is out.
 */
public class TipRadioButton extends AppCompatRadioButton {

    private final Paint mTipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mTipRadius;
    private boolean mTipOn;

    public TipRadioButton(Context context) {
        this(context, null);
    }

    public TipRadioButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.radioButtonStyle);
    }

    public TipRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTipPaint.setColor(Color.RED);
        // 4 dp in pixels, for example 12 px at density 3.
        mTipRadius = 4 * getResources().getDisplayMetrics().density;
    }

    public void setTipOn(boolean tipOn) {
        // Redraws only when the flag actually changes.
        if (mTipOn != tipOn) {
            mTipOn = tipOn;
            invalidate();
        }
    }

    public boolean isTipOn() {
        return mTipOn;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!mTipOn) {
            return;
        }
        // Beside the top icon when there is one, else in the top right corner.
        Drawable top = getCompoundDrawables()[1];
        float cx;
        float cy;
        if (top != null) {
            // The centre lies half the icon width to the right of the button's middle, one radius
            // below the top padding. Example: width 120 px and icon 48 px give cx = 60 + 24 = 84.
            cx = getWidth() / 2f + top.getBounds().width() / 2f;
            cy = getPaddingTop() + mTipRadius;
        } else {
            // Kept one radius inside the right padding, so the whole dot stays within the content
            // area.
            cx = getWidth() - getPaddingRight() - mTipRadius;
            cy = getPaddingTop() + mTipRadius;
        }
        canvas.drawCircle(cx, cy, mTipRadius, mTipPaint);
    }
}
