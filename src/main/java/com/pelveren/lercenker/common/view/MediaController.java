package com.pelveren.lercenker.common.view;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelveren.lercenker.R;
import com.pelveren.lercenker.common.util.DateUtil;

/**
 * The controls laid over a {@link VideoView}: play/pause, and unless the simple control is on, the
 * position, a seek bar, the duration and the full-screen key; the title on demand. A tap shows or
 * hides them; with gesture control on, a horizontal drag over the video seeks.
 */
public class MediaController extends FrameLayout {

    private final TextView mTitleTv;
    private final ImageView mPlayIv;
    private final View mBottomBar;
    private final TextView mPositionTv;
    private final SeekBar mSeekBar;
    private final TextView mDurationTv;
    private final ImageView mFullScreenIv;
    private final GestureDetector mGestureDetector;

    private VideoView mPlayer;
    private boolean mSimpleControl;
    private boolean mAutoRotation;
    private boolean mShowTitle;
    private boolean mGestureControl;
    private boolean mFullScreen;
    private boolean mTrackingSeekBar;
    /** The position a horizontal drag leads to, or -1 while not dragging. */
    private long mGestureTarget = -1;

    public MediaController(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_media_controller, this, true);
        mTitleTv = findViewById(R.id.media_controller_title);
        mPlayIv = findViewById(R.id.media_controller_play);
        mBottomBar = findViewById(R.id.media_controller_bottom_bar);
        mPositionTv = findViewById(R.id.media_controller_position);
        mSeekBar = findViewById(R.id.media_controller_seekbar);
        mDurationTv = findViewById(R.id.media_controller_duration);
        mFullScreenIv = findViewById(R.id.media_controller_full_screen);

        mPlayIv.setOnClickListener(v -> {
            if (mPlayer == null) {
                return;
            }
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
            } else {
                mPlayer.start();
            }
        });
        mFullScreenIv.setOnClickListener(v -> {
            Activity activity = findActivity();
            if (activity != null) {
                activity.setRequestedOrientation(mFullScreen ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                        : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        });
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    mPositionTv.setText(DateUtil.convertTime(progress / 1000));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mTrackingSeekBar = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mTrackingSeekBar = false;
                if (mPlayer != null) {
                    mPlayer.seekTo(seekBar.getProgress());
                }
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                setControlsShown(mPlayIv.getVisibility() != VISIBLE);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent down, MotionEvent move, float distanceX, float distanceY) {
                if (!mGestureControl || mPlayer == null || mPlayer.getDuration() <= 0 || down == null
                        || Math.abs(move.getX() - down.getX()) < Math.abs(move.getY() - down.getY())) {
                    return false;
                }
                long duration = mPlayer.getDuration();
                if (mGestureTarget < 0) {
                    mGestureTarget = mPlayer.getCurrentPosition();
                }
                mGestureTarget -= (long) (distanceX / getWidth() * duration);
                mGestureTarget = Math.max(0, Math.min(duration, mGestureTarget));
                setControlsShown(true);
                mPositionTv.setText(DateUtil.convertTime(mGestureTarget / 1000));
                mSeekBar.setProgress((int) mGestureTarget);
                return true;
            }
        });
        updateControls();
    }

    public MediaController enableSimpleControl(boolean enable) {
        mSimpleControl = enable;
        updateControls();
        return this;
    }

    public MediaController enableAutoRotation(boolean enable) {
        mAutoRotation = enable;
        updateControls();
        return this;
    }

    public MediaController enableTitle(boolean enable) {
        mShowTitle = enable;
        updateControls();
        return this;
    }

    public MediaController enableGestureControl(boolean enable) {
        mGestureControl = enable;
        return this;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = mGestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mGestureTarget >= 0) {
            if (mPlayer != null) {
                mPlayer.seekTo(mGestureTarget);
            }
            mGestureTarget = -1;
        }
        return handled || super.onTouchEvent(event);
    }

    void attach(VideoView player) {
        mPlayer = player;
        update();
    }

    void setTitle(String title) {
        mTitleTv.setText(title);
    }

    void setFullScreen(boolean fullScreen) {
        mFullScreen = fullScreen;
        mFullScreenIv.setSelected(fullScreen);
    }

    /**
     * Shows the player's state: play or pause, position and duration.
     */
    void update() {
        boolean playing = mPlayer != null && mPlayer.isPlaying();
        mPlayIv.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        mPlayIv.setContentDescription(getContext().getString(playing
                ? R.string.media_controller_pause : R.string.media_controller_play));
        long duration = mPlayer != null ? mPlayer.getDuration() : 0;
        mSeekBar.setMax((int) duration);
        mDurationTv.setText(DateUtil.convertTime(duration / 1000));
        if (!mTrackingSeekBar && mGestureTarget < 0) {
            long position = mPlayer != null ? mPlayer.getCurrentPosition() : 0;
            mSeekBar.setProgress((int) position);
            mPositionTv.setText(DateUtil.convertTime(position / 1000));
        }
    }

    private void setControlsShown(boolean shown) {
        mPlayIv.setVisibility(shown ? VISIBLE : GONE);
        mBottomBar.setVisibility(shown && !mSimpleControl ? VISIBLE : GONE);
        mTitleTv.setVisibility(shown && mShowTitle ? VISIBLE : GONE);
    }

    private void updateControls() {
        setControlsShown(true);
        mFullScreenIv.setVisibility(mAutoRotation ? VISIBLE : GONE);
    }

    private Activity findActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
