/*
 * Holds the frame bitmaps of the video trimmer's strip and shows them as fixed-width thumbnails.
 * Frames are appended one at a time, possibly from another thread, so every read and write of the
 * list is synchronized on the list itself. Clearing recycles each frame and refreshes the strip.
 */
package com.pelveren.lercenker.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelveren.lercenker.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The trimmer's thumbnail strip: one frame per second of video, each item a sixtieth of the screen
 * width, so that the full width stands for 60 s.
 */
public class VideoTrimmerAdapter extends RecyclerView.Adapter<VideoTrimmerAdapter.ThumbnailHolder> {

    private final LayoutInflater mInflater;
    private final int mItemWidth;
    private final List<Bitmap> mBitmaps = new ArrayList<>();

    public VideoTrimmerAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        // Integer division: 1080 px gives 18 px per item, and 1000 px gives 16, so sixty items
        // then cover 960 px.
        mItemWidth = context.getResources().getDisplayMetrics().widthPixels / 60;
    }

    /**
     * Adds the next frame. Frames may come from the extractor's thread; the caller notifies the
     * change on the main thread.
     */
    public void addBitmaps(Bitmap bitmap) {
        // No notify is sent here; that is left to the caller on the main thread.
        synchronized (mBitmaps) {
            mBitmaps.add(bitmap);
        }
    }

    /**
     * Drops and recycles every frame.
     */
    public void clearBitmaps() {
        synchronized (mBitmaps) {
            for (Bitmap bitmap : mBitmaps) {
                // Null and already recycled entries are skipped, so clearing twice is harmless.
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
            mBitmaps.clear();
        }
        // Called outside the lock, after the list is empty, so the strip rebinds to zero items.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ThumbnailHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_video_trim_thumbnail, parent, false);
        // Inflating with the parent gives the view layout params, so the fixed width can be set
        // before the holder exists.
        view.getLayoutParams().width = mItemWidth;
        return new ThumbnailHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ThumbnailHolder holder, int position) {
        synchronized (mBitmaps) {
            holder.thumbnail.setImageBitmap(mBitmaps.get(position));
        }
    }

    @Override
    public int getItemCount() {
        synchronized (mBitmaps) {
            return mBitmaps.size();
        }
    }

    static class ThumbnailHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;

        ThumbnailHolder(@NonNull View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.item_video_trim_thumbnail);
        }
    }
}
