/*
 * Decodes a video with JCodec on a new thread for each getFrame call, visiting whole seconds below
 * the track duration. Each native frame becomes an ARGB bitmap scaled to mThumbnailHeight and is
 * posted to the main looper. mJob is the only shared state: getFrame installs a fresh token,
 * cancel clears it, and both the decode loop and each posted delivery compare it with their own
 * token, so a later call or cancel also drops frames already queued. Errors are only logged and
 * end the run without telling the callback.
 */
package com.pelveren.open.android.sr;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.pelveren.android.base.logger.Logger;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;
import org.jcodec.scale.Transform;

import java.io.File;

/**
 * Extracts about one frame per second of a video, in time order, for a thumbnail strip.
 * <p>
 * The frames are decoded on a worker thread and handed to the callback on the main thread, in
 * order. Each frame is the key frame at or before its second, scaled down to thumbnail size.
 * </p>
 */
public class FrameExtractor {

    /** Thumbnail height in dp; smaller frames are not enlarged. */
    private static final int THUMBNAIL_HEIGHT_DP = 64;

    /**
     * Receives the extracted frames, on the main thread.
     */
    public interface Callback {
        void onFrame(Bitmap bitmap);
    }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final int mThumbnailHeight;
    /** The extraction under way; each one gets a new token, and frames of older ones are dropped. */
    private volatile Object mJob;

    FrameExtractor(Context context) {
        // With no context the density is 1, so the height is 64 px; at density 3 it is round(64 *
        // 3) = 192 px.
        float density = context != null ? context.getResources().getDisplayMetrics().density : 1f;
        mThumbnailHeight = Math.round(THUMBNAIL_HEIGHT_DP * density);
    }

    /**
     * Starts extracting the frames of the video at path; each one goes to callback. A previous
     * extraction of this extractor is canceled first.
     */
    public void getFrame(String path, Callback callback) {
        Object job = new Object();
        mJob = job;
        new Thread(() -> extract(job, path, callback), "FrameExtractor").start();
    }

    /**
     * Stops the extraction; no frame is delivered after this call.
     */
    public void cancel() {
        mJob = null;
    }

    private void extract(Object job, String path, Callback callback) {
        FileChannelWrapper channel = null;
        try {
            channel = NIOUtils.readableChannel(new File(path));
            FrameGrab grab = FrameGrab.createFrameGrab(channel);
            double duration = grab.getVideoTrack().getMeta().getTotalDuration();
            // The loop treats duration as seconds: a duration of 3.5 visits seconds 0, 1, 2 and 3.
            for (int second = 0; second < duration && mJob == job; second++) {
                // A sloppy seek lands on a key frame, so seconds that share one key frame give the
                // same picture.
                grab.seekToSecondSloppy(second);
                Picture picture = grab.getNativeFrame();
                if (picture == null) {
                    break;
                }
                Bitmap bitmap = toBitmap(picture);
                // The bitmap is built on the worker; delivery rechecks the token because cancel
                // may come after the post.
                mMainHandler.post(() -> {
                    if (mJob == job) {
                        callback.onFrame(bitmap);
                    }
                });
            }
        } catch (Exception e) {
            Logger.e(e, "frame extraction failed: %s", path);
        } finally {
            NIOUtils.closeQuietly(channel);
        }
    }

    private Bitmap toBitmap(Picture picture) {
        Picture rgb = Picture.create(picture.getWidth(), picture.getHeight(), ColorSpace.RGB);
        Transform transform = ColorUtil.getTransform(picture.getColor(), ColorSpace.RGB);
        transform.transform(picture, rgb);
        int width = picture.getCroppedWidth();
        int height = picture.getCroppedHeight();
        int startX = picture.getStartX();
        int startY = picture.getStartY();
        byte[] data = rgb.getPlaneData(0);
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            // Start of row y of the crop in the packed plane, at three bytes per pixel across the
            // full coded width: startX 8, startY 2 and width 1920 give (2 * 1920 + 8) * 3 = 11544
            // for y = 0.
            int src = ((startY + y) * rgb.getWidth() + startX) * 3;
            for (int x = 0; x < width; x++, src += 3) {
                // JCodec keeps 8-bit samples shifted down by 128
                int r = data[src] + 128;
                int g = data[src + 1] + 128;
                int b = data[src + 2] + 128;
                // Alpha is fixed at 255; -128 maps to 0 and 127 maps to 255, so each shifted
                // channel fits its 8 bits.
                pixels[y * width + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        Bitmap frame = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        if (height <= mThumbnailHeight) {
            return frame;
        }
        // Keeps the aspect ratio in integer maths: 1920x1080 at height 192 gives 1920 * 192 / 1080
        // = 341; max keeps a very tall frame at least 1 pixel wide.
        int scaledWidth = Math.max(1, width * mThumbnailHeight / height);
        Bitmap scaled = Bitmap.createScaledBitmap(frame, scaledWidth, mThumbnailHeight, true);
        frame.recycle();
        return scaled;
    }
}
