/*
 * Wraps an IjkMediaPlayer in a FrameLayout: a FrameView child asks the player to draw its current
 * frame, and an optional MediaController child is updated along with it. setVideoPath releases any
 * old player, creates a new one, routes its callbacks to the stored listeners and prepares it
 * asynchronously. start posts a refresh task that redraws the frame and controls every 100 ms
 * while playing. Pause, stop, completion, release and detaching remove that task. The player calls
 * do nothing, and the getters return 0, while no player exists.
 */
package com.pelveren.lercenker.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.pelveren.android.base.logger.Logger;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * The app's player view: plays a local file or a camera URL on the player engine, draws its
 * frames and hosts a {@link MediaController} over them.
 * <p>
 * The listeners are kept across {@link #setVideoPath(String)}, which opens a new source each time.
 * With auto play on, playback starts as soon as the source is prepared.
 * </p>
 */
public class VideoView extends FrameLayout {

    /** Told when playback starts. */
    public interface OnPlayListener {
        void onPlay();
    }

    /** Told when playback pauses, stops or completes. */
    public interface OnStopListener {
        void onStop();
    }

    /** How often the frame and the controls are refreshed while playing. */
    private static final long REFRESH_INTERVAL_MS = 100;

    private final FrameView mFrameView;
    /**
     * Null before the first setVideoPath and after release, and replaced on every setVideoPath.
     */
    private IjkMediaPlayer mMediaPlayer;
    private MediaController mMediaController;
    private boolean mAutoPlay = true;
    private String mTitle;

    private IMediaPlayer.OnPreparedListener mOnPreparedListener;
    private IMediaPlayer.OnErrorListener mOnErrorListener;
    private IMediaPlayer.OnInfoListener mOnInfoListener;
    private IMediaPlayer.OnCompletionListener mOnCompletionListener;
    private OnPlayListener mOnPlayListener;
    private OnStopListener mOnStopListener;

    /**
     * Reposts itself only while playing, so the chain ends on its own once playback stops.
     */
    private final Runnable mRefreshTask = new Runnable() {
        @Override
        public void run() {
            refresh();
            if (isPlaying()) {
                postDelayed(this, REFRESH_INTERVAL_MS);
            }
        }
    };

    public VideoView(Context context) {
        this(context, null);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        mFrameView = new FrameView(context);
        addView(mFrameView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMediaController(MediaController controller) {
        if (mMediaController != null) {
            // Removes the old controller so that only one controller is ever a child.
            removeView(mMediaController);
        }
        mMediaController = controller;
        if (controller != null) {
            // Added after mFrameView, so it draws on top of the video. It is attached and given
            // the current title, so a controller set late still shows the title.
            addView(controller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            controller.attach(this);
            controller.setTitle(mTitle);
        }
    }

    public void enableAutoPlay(boolean autoPlay) {
        mAutoPlay = autoPlay;
    }

    public void setTitle(String title) {
        mTitle = title;
        if (mMediaController != null) {
            mMediaController.setTitle(title);
        }
    }

    /**
     * Opens the source (a file path or a URL) on a new player; the previous one is released.
     */
    public void setVideoPath(String path) {
        // Releases the old player and stops the refresh task before creating the new player, so at
        // most one player is held.
        releasePlayer();
        IjkMediaPlayer player = new IjkMediaPlayer();
        mMediaPlayer = player;
        // The callbacks read the listener fields when they fire, so listeners set after
        // setVideoPath still take effect.
        player.setOnPreparedListener(mp -> {
            Logger.d("video prepared: %dx%d, %d ms", mp.getVideoWidth(), mp.getVideoHeight(), mp.getDuration());
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(mp);
            }
            // The outside prepared listener runs before auto play starts playback.
            if (mAutoPlay) {
                start();
            }
            refresh();
        });
        player.setOnCompletionListener(mp -> {
            // On completion the refresh task stops, and the stop listener is told before the
            // completion listener.
            removeCallbacks(mRefreshTask);
            if (mOnStopListener != null) {
                mOnStopListener.onStop();
            }
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(mp);
            }
            refresh();
        });
        player.setOnErrorListener((mp, what, extra) -> {
            Logger.w("video error %d/%d: %s", what, extra, path);
            boolean handled = mOnErrorListener != null && mOnErrorListener.onError(mp, what, extra);
            refresh();
            return handled;
        });
        // Returns false when no info listener is set.
        player.setOnInfoListener((mp, what, extra) -> mOnInfoListener != null && mOnInfoListener.onInfo(mp, what, extra));
        try {
            player.setDataSource(path);
            player.prepareAsync();
        } catch (IOException | IllegalStateException e) {
            Logger.e(e, "cannot open %s", path);
            if (mOnErrorListener != null) {
                mOnErrorListener.onError(player, IMediaPlayer.MEDIA_ERROR_UNKNOWN, IMediaPlayer.MEDIA_ERROR_IO);
            }
        }
    }

    public void start() {
        // Returns when already playing, so the play listener fires once per actual start.
        if (mMediaPlayer == null || mMediaPlayer.isPlaying()) {
            return;
        }
        mMediaPlayer.start();
        // Checked again after start, so the play listener and the refresh chain follow only when
        // playback really began.
        if (mMediaPlayer.isPlaying()) {
            if (mOnPlayListener != null) {
                mOnPlayListener.onPlay();
            }
            // Removing before posting keeps a second refresh chain from running alongside the
            // first.
            removeCallbacks(mRefreshTask);
            post(mRefreshTask);
        }
        refresh();
    }

    public void pause() {
        // Skipped when not playing, so the stop listener is not called twice.
        if (mMediaPlayer == null || !mMediaPlayer.isPlaying()) {
            return;
        }
        mMediaPlayer.pause();
        onStopped();
    }

    public void stop() {
        if (mMediaPlayer == null) {
            return;
        }
        // Read before stop, because isPlaying is false afterwards. The stop listener fires only if
        // playback was running.
        boolean wasPlaying = mMediaPlayer.isPlaying();
        mMediaPlayer.stop();
        if (wasPlaying) {
            onStopped();
        }
    }

    public void release() {
        releasePlayer();
        // With the player gone, the FrameView draws black and the controller updates to the empty
        // state.
        refresh();
    }

    public void seekTo(long position) {
        if (mMediaPlayer != null) {
            // Refreshes right away so the frame and controls show the new position even while
            // paused.
            mMediaPlayer.seekTo(position);
            refresh();
        }
    }

    public boolean isPlaying() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    public long getDuration() {
        return mMediaPlayer != null ? mMediaPlayer.getDuration() : 0;
    }

    public long getCurrentPosition() {
        return mMediaPlayer != null ? mMediaPlayer.getCurrentPosition() : 0;
    }

    public int getVideoWidth() {
        return mMediaPlayer != null ? mMediaPlayer.getVideoWidth() : 0;
    }

    public int getVideoHeight() {
        return mMediaPlayer != null ? mMediaPlayer.getVideoHeight() : 0;
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnPlayListener(OnPlayListener listener) {
        mOnPlayListener = listener;
    }

    public void setOnStopListener(OnStopListener listener) {
        mOnStopListener = listener;
    }

    /** The screen turned to landscape: the controls show the leave-full-screen state. */
    public void onLandscapeOrientation() {
        if (mMediaController != null) {
            mMediaController.setFullScreen(true);
        }
    }

    /** The screen turned to portrait: the controls show the full-screen state. */
    public void onPortraitOrientation() {
        if (mMediaController != null) {
            mMediaController.setFullScreen(false);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the refresh chain when leaving the window. The player itself is not released here.
        removeCallbacks(mRefreshTask);
        super.onDetachedFromWindow();
    }

    private void onStopped() {
        removeCallbacks(mRefreshTask);
        if (mOnStopListener != null) {
            mOnStopListener.onStop();
        }
        refresh();
    }

    private void releasePlayer() {
        removeCallbacks(mRefreshTask);
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    private void refresh() {
        mFrameView.invalidate();
        if (mMediaController != null) {
            mMediaController.update();
        }
    }

    /** Draws the engine's current frame, black where it has none. */
    private class FrameView extends View {
        FrameView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Fills the view black when there is no player or when drawFrame reports that it drew
            // nothing.
            if (mMediaPlayer == null || !mMediaPlayer.drawFrame(canvas, getWidth(), getHeight())) {
                canvas.drawColor(Color.BLACK);
            }
        }
    }
}
