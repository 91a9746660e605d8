package com.pelveren.lercenker.common.view;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that drops repeated clicks: a click within 500 ms of the last one passed on is
 * ignored, so a double tap does not start the same action twice.
 */
public abstract class AntiShakeClickListener implements View.OnClickListener {

    private static final long MIN_CLICK_INTERVAL = 500;

    // Far enough back that the very first click always passes.
    private long mLastClickTime = -MIN_CLICK_INTERVAL;

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (now - mLastClickTime < MIN_CLICK_INTERVAL) {
            return;
        }
        mLastClickTime = now;
        onSingleClick(v);
    }

    protected abstract void onSingleClick(View v);
}
