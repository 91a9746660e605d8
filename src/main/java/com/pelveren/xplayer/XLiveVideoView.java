/*
 * Wraps one IjkMediaPlayer at a time in mPlayer. setVideoPath releases the old player, wires the
 * listeners and prepares the new one asynchronously. The prepared callback starts playback and
 * redraws, and onDraw asks the player to paint its current frame, falling back to black. The
 * listener fields are read when events fire, so setting them after setVideoPath still takes
 * effect.
 */
package com.pelveren.xplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import com.pelveren.android.base.logger.Logger;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Live view of a camera stream. setVideoPath opens the stream and starts playing by itself once it
 * is prepared; the current frame is drawn into the view and can be copied with snapshot. After
 * release the view can play again through a new setVideoPath.
 */
public class XLiveVideoView extends View {

    private IjkMediaPlayer mPlayer;
    private IMediaPlayer.OnPreparedListener mOnPreparedListener;
    private IMediaPlayer.OnErrorListener mOnErrorListener;

    public XLiveVideoView(Context context) {
        super(context);
    }

    public XLiveVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XLiveVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    /**
     * Drops the stream playing now, if any, and opens the given one; playback starts when it is
     * prepared, before the prepared listener is told.
     */
    public void setVideoPath(String path) {
        // Releasing first keeps at most one player per view.
        release();
        IjkMediaPlayer player = new IjkMediaPlayer();
        player.setOnPreparedListener(mp -> {
            mp.start();
            // Redraws so onDraw can replace the black fill with the first frame.
            invalidate();
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(mp);
            }
        });
        // Returning true keeps the engine from reporting completion after the error.
        player.setOnErrorListener((mp, what, extra) -> {
            Logger.w("live stream error what=%d extra=%d", what, extra);
            invalidate();
            // Without an outer listener the error counts as handled; otherwise the outer
            // listener's answer is passed on.
            return mOnErrorListener == null || mOnErrorListener.onError(mp, what, extra);
        });
        // Stored before opening, so release() can free this player even if setDataSource throws.
        mPlayer = player;
        try {
            player.setDataSource(path);
            player.prepareAsync();
        } catch (IOException e) {
            // An unreadable path is only logged; the player stays in mPlayer until the next
            // setVideoPath or release.
            Logger.e(e, "open live stream %s failed", path);
        }
    }

    public int getVideoWidth() {
        // Returns 0 before any stream and after release.
        return mPlayer == null ? 0 : mPlayer.getVideoWidth();
    }

    public int getVideoHeight() {
        return mPlayer == null ? 0 : mPlayer.getVideoHeight();
    }

    public boolean isPlaying() {
        return mPlayer != null && mPlayer.isPlaying();
    }

    /**
     * Stops the stream and frees the player; a later setVideoPath opens a new one.
     */
    public void release() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
            // Redraws so the view turns black once the player is gone.
            invalidate();
        }
    }

    /**
     * Copies the current frame into the whole bitmap.
     *
     * @return false when no frame is there to copy
     */
    public boolean snapshot(Bitmap bitmap) {
        if (mPlayer == null || bitmap == null || bitmap.isRecycled()) {
            return false;
        }
        // The frame is stretched to the bitmap's size, so size the bitmap from getVideoWidth and
        // getVideoHeight to keep the aspect ratio.
        return mPlayer.drawFrame(new Canvas(bitmap), bitmap.getWidth(), bitmap.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Paints black both when no player exists and when drawFrame reports no frame.
        if (mPlayer == null || !mPlayer.drawFrame(canvas, getWidth(), getHeight())) {
            canvas.drawColor(Color.BLACK);
        }
    }
}
