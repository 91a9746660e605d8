/*
 * Stand-in player engine in place of ijkplayer's IjkMediaPlayer and its native decoder, which no
 * registry serves. A plain renderer, not a decoder: it opens the source (a local file must exist
 * and be readable, an http(s) URL must answer below 400), learns the duration and video size where
 * the source shows them (an MP4's mvhd/tkhd boxes, a JPEG or MJPEG frame header), reports prepared
 * or failed through the listeners, keeps time for start, pause and seek, reports completion at the
 * end of a known duration, and draws a plain frame (a solid field with a bar at the play position).
 */
package tv.danmaku.ijk.media.player;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * The player engine behind the app's video views. Callbacks are posted to the looper of the thread
 * that created it (the main looper when that thread has none).
 */
public class IjkMediaPlayer implements IMediaPlayer {

    private static final int STATE_IDLE = 0;
    private static final int STATE_INITIALIZED = 1;
    private static final int STATE_PREPARING = 2;
    private static final int STATE_PREPARED = 3;
    private static final int STATE_STARTED = 4;
    private static final int STATE_PAUSED = 5;
    private static final int STATE_COMPLETED = 6;
    private static final int STATE_STOPPED = 7;
    private static final int STATE_ERROR = 8;
    private static final int STATE_END = 9;

    /** How much of an http source is read to find its header; a live stream never ends. */
    private static final int HTTP_PROBE_BYTES = 64 * 1024;
    private static final int HTTP_TIMEOUT_MS = 5000;
    /** A live source has no duration: the bar of the drawn frame wraps every this many ms. */
    private static final long LIVE_BAR_PERIOD_MS = 10_000;

    private final Handler mHandler;
    private final Runnable mCompletionTask = this::onPlaybackCompleted;
    private final Paint mPaint = new Paint();

    private OnPreparedListener mOnPreparedListener;
    private OnCompletionListener mOnCompletionListener;
    private OnErrorListener mOnErrorListener;
    private OnInfoListener mOnInfoListener;

    private String mPath;
    private int mState = STATE_IDLE;
    /** Raised on reset and release, so a probe that finishes later is dropped. */
    private int mGeneration;
    private int mVideoWidth;
    private int mVideoHeight;
    private long mDuration;
    /** The position at mAnchorTime; while started the position runs on from there. */
    private long mPosition;
    private long mAnchorTime;

    public IjkMediaPlayer() {
        Looper looper = Looper.myLooper();
        mHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    @Override
    public void setDataSource(String path) throws IOException {
        if (path == null || path.isEmpty()) {
            throw new IOException("empty data source");
        }
        mPath = path;
        mState = STATE_INITIALIZED;
    }

    @Override
    public void prepareAsync() throws IllegalStateException {
        if (mState != STATE_INITIALIZED && mState != STATE_STOPPED) {
            throw new IllegalStateException("prepareAsync in state " + mState);
        }
        mState = STATE_PREPARING;
        final int generation = mGeneration;
        final String path = mPath;
        Thread probe = new Thread(() -> {
            Probe result = new Probe();
            IOException failure = null;
            try {
                result.open(path);
            } catch (IOException e) {
                failure = e;
            }
            final IOException error = failure;
            mHandler.post(() -> onProbed(generation, result, error));
        }, "IjkMediaPlayer-probe");
        probe.setDaemon(true);
        probe.start();
    }

    private void onProbed(int generation, Probe result, IOException error) {
        if (generation != mGeneration || mState != STATE_PREPARING) {
            return;
        }
        if (error != null) {
            mState = STATE_ERROR;
            boolean handled = mOnErrorListener != null
                    && mOnErrorListener.onError(this, MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO);
            // As in ijkplayer, an error nobody handled ends playback.
            if (!handled && mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(this);
            }
            return;
        }
        mVideoWidth = result.width;
        mVideoHeight = result.height;
        mDuration = result.durationMs;
        mPosition = 0;
        mState = STATE_PREPARED;
        if (mOnPreparedListener != null) {
            mOnPreparedListener.onPrepared(this);
        }
    }

    @Override
    public void start() throws IllegalStateException {
        if (mState == STATE_COMPLETED) {
            mPosition = 0;
        } else if (mState != STATE_PREPARED && mState != STATE_PAUSED && mState != STATE_STARTED) {
            return;
        }
        if (mState != STATE_STARTED) {
            mAnchorTime = SystemClock.uptimeMillis();
            mState = STATE_STARTED;
        }
        scheduleCompletion();
    }

    @Override
    public void pause() throws IllegalStateException {
        if (mState != STATE_STARTED) {
            return;
        }
        mPosition = getCurrentPosition();
        mState = STATE_PAUSED;
        mHandler.removeCallbacks(mCompletionTask);
    }

    @Override
    public void stop() throws IllegalStateException {
        if (mState < STATE_PREPARED || mState > STATE_STOPPED) {
            return;
        }
        mPosition = getCurrentPosition();
        mState = STATE_STOPPED;
        mHandler.removeCallbacks(mCompletionTask);
    }

    @Override
    public void seekTo(long msec) throws IllegalStateException {
        if (mState < STATE_PREPARED || mState > STATE_COMPLETED) {
            return;
        }
        long position = Math.max(0, msec);
        if (mDuration > 0) {
            position = Math.min(position, mDuration);
        }
        mPosition = position;
        mAnchorTime = SystemClock.uptimeMillis();
        if (mState == STATE_COMPLETED) {
            mState = STATE_PAUSED;
        }
        if (mState == STATE_STARTED) {
            scheduleCompletion();
        }
    }

    @Override
    public long getCurrentPosition() {
        if (mState != STATE_STARTED) {
            return mPosition;
        }
        long position = mPosition + SystemClock.uptimeMillis() - mAnchorTime;
        return mDuration > 0 ? Math.min(position, mDuration) : position;
    }

    @Override
    public long getDuration() {
        return mDuration;
    }

    @Override
    public int getVideoWidth() {
        return mVideoWidth;
    }

    @Override
    public int getVideoHeight() {
        return mVideoHeight;
    }

    @Override
    public boolean isPlaying() {
        return mState == STATE_STARTED;
    }

    @Override
    public void release() {
        reset();
        mState = STATE_END;
        mOnPreparedListener = null;
        mOnCompletionListener = null;
        mOnErrorListener = null;
        mOnInfoListener = null;
    }

    @Override
    public void reset() {
        mGeneration++;
        mHandler.removeCallbacks(mCompletionTask);
        mPath = null;
        mState = STATE_IDLE;
        mVideoWidth = 0;
        mVideoHeight = 0;
        mDuration = 0;
        mPosition = 0;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        // The info listener is kept but never called here; ijkplayer reports buffering and
        // rendering start through it.
        mOnInfoListener = listener;
    }

    /**
     * Draws the current frame into (0, 0, width, height) of the canvas: a plain field with a bar at
     * the play position.
     *
     * @return false when there is no frame yet (not prepared, failed or released)
     */
    public boolean drawFrame(Canvas canvas, int width, int height) {
        // ijkplayer has no such method; it renders the decoded video into the Surface given by
        // setSurface or setDisplay.
        if (mState < STATE_PREPARED || mState > STATE_STOPPED) {
            return false;
        }
        mPaint.setColor(Color.rgb(0x26, 0x32, 0x38));
        canvas.drawRect(0, 0, width, height, mPaint);
        long position = getCurrentPosition();
        float progress = mDuration > 0 ? position / (float) mDuration
                : (position % LIVE_BAR_PERIOD_MS) / (float) LIVE_BAR_PERIOD_MS;
        mPaint.setColor(Color.rgb(0x80, 0xCB, 0xC4));
        float barWidth = Math.max(2f, width / 50f);
        float left = progress * (width - barWidth);
        canvas.drawRect(left, 0, left + barWidth, height, mPaint);
        return true;
    }

    private void scheduleCompletion() {
        mHandler.removeCallbacks(mCompletionTask);
        if (mDuration > 0) {
            mHandler.postDelayed(mCompletionTask, Math.max(0, mDuration - getCurrentPosition()));
        }
    }

    private void onPlaybackCompleted() {
        if (mState != STATE_STARTED) {
            return;
        }
        mPosition = mDuration;
        mState = STATE_COMPLETED;
        if (mOnCompletionListener != null) {
            mOnCompletionListener.onCompletion(this);
        }
    }

    /** What opening a source shows of it: all 0 where it cannot tell. */
    private static final class Probe {
        int width;
        int height;
        long durationMs;

        void open(String path) throws IOException {
            if (path.startsWith("http://") || path.startsWith("https://")) {
                openHttp(path);
            } else {
                openFile(new File(path.startsWith("file://") ? path.substring(7) : path));
            }
        }

        private void openHttp(String path) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(path).openConnection();
            connection.setConnectTimeout(HTTP_TIMEOUT_MS);
            connection.setReadTimeout(HTTP_TIMEOUT_MS);
            // A live stream never ends: the connection is dropped, not drained, once probed.
            try {
                int code = connection.getResponseCode();
                if (code >= 400) {
                    throw new IOException("HTTP " + code + " for " + path);
                }
                // Reads until the header shows the size, the source ends or the probe is full.
                ByteArrayOutputStream head = new ByteArrayOutputStream();
                InputStream in = connection.getInputStream();
                byte[] buffer = new byte[8192];
                int read;
                try {
                    while (head.size() < HTTP_PROBE_BYTES && (read = in.read(buffer)) > 0) {
                        head.write(buffer, 0, read);
                        byte[] data = head.toByteArray();
                        if (!readJpeg(data)) {
                            readMp4(data, 0, data.length);
                        }
                        if (width > 0 || durationMs > 0) {
                            break;
                        }
                    }
                } catch (SocketTimeoutException e) {
                    // A stream that pauses: what arrived so far is all the header there is.
                }
            } finally {
                connection.disconnect();
            }
        }

        private void openFile(File file) throws IOException {
            if (!file.isFile() || !file.canRead()) {
                throw new IOException("cannot read " + file);
            }
            try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                if (raf.length() > 2 && raf.read() == 0xFF && raf.read() == 0xD8) {
                    byte[] head = new byte[(int) Math.min(raf.length(), HTTP_PROBE_BYTES)];
                    raf.seek(0);
                    raf.readFully(head);
                    readJpeg(head);
                    return;
                }
                // Walks the top-level MP4 boxes and reads only moov, which may sit at the end.
                long offset = 0;
                long length = raf.length();
                while (offset + 8 <= length) {
                    raf.seek(offset);
                    long size = raf.readInt() & 0xFFFFFFFFL;
                    int type = raf.readInt();
                    int header = 8;
                    if (size == 1) {
                        size = raf.readLong();
                        header = 16;
                    } else if (size == 0) {
                        size = length - offset;
                    }
                    if (size < header) {
                        return;
                    }
                    if (type == box("moov") && size < Integer.MAX_VALUE) {
                        byte[] moov = new byte[(int) size - header];
                        raf.readFully(moov);
                        readMoov(moov, 0, moov.length);
                        return;
                    }
                    offset += size;
                }
            }
        }

        /** Finds the first JPEG frame (an MJPEG stream or a still) and reads its size. */
        private boolean readJpeg(byte[] data) {
            int start = -1;
            for (int i = 0; i + 2 < data.length; i++) {
                if ((data[i] & 0xFF) == 0xFF && (data[i + 1] & 0xFF) == 0xD8 && (data[i + 2] & 0xFF) == 0xFF) {
                    start = i;
                    break;
                }
            }
            if (start < 0) {
                return false;
            }
            int i = start + 2;
            while (i + 9 < data.length) {
                if ((data[i] & 0xFF) != 0xFF) {
                    return true;
                }
                int marker = data[i + 1] & 0xFF;
                int segment = u16(data, i + 2);
                boolean startOfFrame = marker >= 0xC0 && marker <= 0xCF
                        && marker != 0xC4 && marker != 0xC8 && marker != 0xCC;
                if (startOfFrame) {
                    height = u16(data, i + 5);
                    width = u16(data, i + 7);
                    return true;
                }
                i += 2 + segment;
            }
            return true;
        }

        /** Reads the boxes of data[from, to) for moov, as an http head holds the file's start. */
        private void readMp4(byte[] data, int from, int to) {
            for (int i = from; i + 8 <= to; ) {
                long size = u32(data, i);
                if (size < 8 || i + size > to) {
                    return;
                }
                if (u32(data, i + 4) == box("moov")) {
                    readMoov(data, i + 8, (int) (i + size));
                    return;
                }
                i += (int) size;
            }
        }

        private void readMoov(byte[] data, int from, int to) {
            for (int i = from; i + 8 <= to; ) {
                int size = (int) u32(data, i);
                if (size < 8 || i + size > to) {
                    return;
                }
                int type = (int) u32(data, i + 4);
                if (type == box("mvhd")) {
                    boolean v1 = data[i + 8] == 1;
                    int at = i + 12 + (v1 ? 16 : 8);
                    long timescale = u32(data, at);
                    long duration = v1 ? u64(data, at + 4) : u32(data, at + 4);
                    if (timescale > 0) {
                        durationMs = duration * 1000 / timescale;
                    }
                } else if (type == box("trak")) {
                    readMoov(data, i + 8, i + size);
                } else if (type == box("tkhd") && width == 0) {
                    boolean v1 = data[i + 8] == 1;
                    // After version/flags: times, track id, reserved, duration, then 52 bytes of
                    // reserved, layer, group, volume and matrix; width and height are 16.16.
                    int at = i + 12 + (v1 ? 32 : 20) + 52;
                    if (at + 8 <= i + size) {
                        width = (int) (u32(data, at) >> 16);
                        height = (int) (u32(data, at + 4) >> 16);
                    }
                }
                i += size;
            }
        }

        private static int box(String type) {
            return (type.charAt(0) << 24) | (type.charAt(1) << 16) | (type.charAt(2) << 8) | type.charAt(3);
        }

        private static int u16(byte[] b, int i) {
            return ((b[i] & 0xFF) << 8) | (b[i + 1] & 0xFF);
        }

        private static long u32(byte[] b, int i) {
            return ((long) (b[i] & 0xFF) << 24) | ((b[i + 1] & 0xFF) << 16) | ((b[i + 2] & 0xFF) << 8) | (b[i + 3] & 0xFF);
        }

        private static long u64(byte[] b, int i) {
            return (u32(b, i) << 32) | u32(b, i + 4);
        }
    }
}
