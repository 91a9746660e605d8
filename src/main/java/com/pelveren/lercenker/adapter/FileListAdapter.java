/*
 * Shows one tab's file list as a grid of date header rows, file cells and, when the list is empty,
 * a single placeholder item. The list passed to setData is worked on in place: deletes remove
 * entries from it and prune any date header left with no file under it. Marks are kept in an
 * identity set that is filled by taps in edit mode or by select-all, and cleared on a new list, on
 * leaving edit mode and after a delete. Each cell's tap handler looks up its row when the tap
 * happens, then either toggles the mark and reports whether all files are marked, or passes the
 * file to the click listener.
 */
package com.pelveren.lercenker.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pelveren.lercenker.R;
import com.pelveren.lercenker.common.entity.FileBusinessEntity;
import com.pelveren.lercenker.common.util.FileUtil;
import com.pelveren.lercenker.main.model.GlideOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The file grid of one tab: date headers over two spans, file cells of one span each with their
 * thumbnail, and one empty item when there is nothing to show. In edit mode a tap marks a file
 * instead of opening it.
 */
public class FileListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context mContext;
    /**
     * Never null: setData turns null into an empty list, which getItemCount shows as the single
     * empty item.
     */
    private List<FileBusinessEntity> mData = new ArrayList<>();
    /**
     * The marked files, held by identity so equal-looking entries are marked one by one.
     */
    private final Set<FileBusinessEntity> mMarkedSet = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Read on each bind, so changing it needs a full refresh, which setMode sends.
     */
    private boolean mEditMode = false;
    private OnItemClickListener mOnItemClickListener;
    private OnAdapterSelectAllListener mOnSelectAllListener;

    public FileListAdapter(Context context) {
        mContext = context;
    }

    /**
     * Keeps the list by reference and drops the marks of the previous one.
     */
    public void setData(List<FileBusinessEntity> data) {
        // Marks are held by identity, so marks on the old list's entries could never match the new
        // one; clearing them keeps the set from holding stale entries. No notify is sent here.
        mData = data != null ? data : new ArrayList<>();
        mMarkedSet.clear();
    }

    public List<FileBusinessEntity> getData() {
        return mData;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setOnAdapterSelectStatusListener(OnAdapterSelectAllListener listener) {
        mOnSelectAllListener = listener;
    }

    /**
     * Enters or leaves edit mode; leaving it clears the marks.
     */
    public void setMode(boolean edit) {
        mEditMode = edit;
        if (!edit) {
            mMarkedSet.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * Marks every file, or clears every mark.
     */
    public void setItemAllChecked(boolean checked) {
        mMarkedSet.clear();
        if (checked) {
            for (FileBusinessEntity entity : mData) {
                // Only file rows are marked; date headers are never put in the set, so the set's
                // size can be compared with getDataCount().
                if (entity.getDisplayType() == FileBusinessEntity.DisplayType.DATA) {
                    mMarkedSet.add(entity);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * The marked files in list order.
     */
    public List<FileBusinessEntity> getMarkedItemList() {
        // Walks mData rather than the set, which has no order, so the result follows the display
        // order.
        List<FileBusinessEntity> marked = new ArrayList<>();
        for (FileBusinessEntity entity : mData) {
            if (isMarked(entity)) {
                marked.add(entity);
            }
        }
        return marked;
    }

    /**
     * After a delete: on success the marked files leave the list, with any date header left with
     * no file under it. The marks are cleared either way.
     */
    public void deleteCheckedData(boolean success) {
        if (success) {
            // Removes through the iterator, so the list can shrink while it is being walked.
            Iterator<FileBusinessEntity> iterator = mData.iterator();
            while (iterator.hasNext()) {
                if (isMarked(iterator.next())) {
                    iterator.remove();
                }
            }
            removeEmptyHeaders();
        }
        mMarkedSet.clear();
        notifyDataSetChanged();
    }

    /**
     * One file deleted elsewhere (the photo browser or the player) leaves the list.
     */
    public void notifyDataDeleted(int position) {
        if (position < 0 || position >= mData.size()) {
            return;
        }
        // The removed entry is also unmarked, which keeps the set's size in step with the files
        // still listed.
        FileBusinessEntity removed = mData.remove(position);
        mMarkedSet.remove(removed);
        removeEmptyHeaders();
        notifyDataSetChanged();
    }

    private void removeEmptyHeaders() {
        // Walks backwards so that removing a header does not shift the indices still to be
        // checked. Example: [H1, F1, H2, H3, F2, H4] loses H4 (last) and then H2 (followed by H3),
        // leaving [H1, F1, H3, F2].
        for (int i = mData.size() - 1; i >= 0; i--) {
            if (mData.get(i).getDisplayType() != FileBusinessEntity.DisplayType.HEADER) {
                continue;
            }
            // Taken from the current size, so a header that becomes last after a later removal is
            // still caught by the check.
            boolean last = i == mData.size() - 1;
            if (last || mData.get(i + 1).getDisplayType() == FileBusinessEntity.DisplayType.HEADER) {
                mData.remove(i);
            }
        }
    }

    private boolean isMarked(FileBusinessEntity entity) {
        return mMarkedSet.contains(entity);
    }

    private int getDataCount() {
        int count = 0;
        for (FileBusinessEntity entity : mData) {
            if (entity.getDisplayType() == FileBusinessEntity.DisplayType.DATA) {
                count++;
            }
        }
        return count;
    }

    /**
     * With no rows the grid holds one empty item, so a count of 1 can mean "nothing to show".
     */
    @Override
    public int getItemCount() {
        // The placeholder counts as a row only when the list is empty.
        return mData.isEmpty() ? 1 : mData.size();
    }

    /**
     * The row's display type: 0 header, 1 file (one span), 2 empty item.
     */
    @Override
    public int getItemViewType(int position) {
        if (mData.isEmpty()) {
            return FileBusinessEntity.DisplayType.EMPTY;
        }
        // The stored display type is used directly as the view type, so onCreateViewHolder
        // switches on the same constants.
        return mData.get(position).getDisplayType();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case FileBusinessEntity.DisplayType.HEADER:
                return new HeaderViewHolder(inflater.inflate(R.layout.view_file_list_header, parent, false));
            case FileBusinessEntity.DisplayType.DATA:
                return new FileViewHolder(inflater.inflate(R.layout.view_file_list_item, parent, false));
            default:
                // Any type other than header or file, including the empty type, gets the
                // placeholder holder.
                return new EmptyViewHolder(inflater.inflate(R.layout.view_file_list_empty, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The placeholder holder matches neither branch and needs no binding.
        if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).dateTv.setText(mData.get(position).getDate());
        } else if (holder instanceof FileViewHolder) {
            bindFile((FileViewHolder) holder, mData.get(position));
        }
    }

    private void bindFile(FileViewHolder holder, FileBusinessEntity entity) {
        String name = entity.getName();
        holder.nameTv.setText(name);
        // Video is decided from the file name alone; a null name counts as not a video.
        holder.videoIv.setVisibility(name != null && FileUtil.isVideoByFileName(name) ? View.VISIBLE : View.GONE);
        // A camera file already downloaded carries a badge.
        boolean downloaded = entity.getDataSource() == FileBusinessEntity.DataSource.DEVICE
                && new File(FileUtil.getLocalFileUri(entity)).exists();
        // Checked against the disk on every bind, so a file downloaded since the last bind shows
        // its badge once the row is rebound.
        holder.downloadedIv.setVisibility(downloaded ? View.VISIBLE : View.GONE);
        // Every field is set on every bind, so a recycled holder carries nothing over from its
        // earlier file.
        holder.markIv.setVisibility(mEditMode ? View.VISIBLE : View.GONE);
        holder.markIv.setSelected(isMarked(entity));

        // Camera files have a thumbnail URL; local files are decoded from the file itself.
        String source = TextUtils.isEmpty(entity.getThumbUrl()) ? entity.getUrl() : entity.getThumbUrl();
        Glide.with(mContext)
                .load(source)
                .apply(GlideOptions.centerCropTransform().placeholder(R.drawable.bg_file_list_thumb))
                .into(holder.thumbIv);

        holder.itemView.setOnClickListener(v -> {
            // The position and file are read when the tap happens, so the handler stays right
            // after rows are removed or moved; NO_POSITION means the row is leaving and the tap is
            // dropped.
            int position = holder.getBindingAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            FileBusinessEntity file = mData.get(position);
            if (mEditMode) {
                if (isMarked(file)) {
                    mMarkedSet.remove(file);
                } else {
                    mMarkedSet.add(file);
                }
                // Only this cell is rebound to show its new mark.
                notifyItemChanged(position);
                if (mOnSelectAllListener != null) {
                    // Example: with 3 files and 2 marked, this reports false; marking the third
                    // reports true.
                    mOnSelectAllListener.onSelectAll(mMarkedSet.size() == getDataCount());
                }
            } else if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(position, file);
            }
        });
    }

    public interface OnItemClickListener {
        void onItemClick(int position, FileBusinessEntity file);
    }

    public interface OnAdapterSelectAllListener {
        void onSelectAll(boolean isSelectAll);
    }

    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        private final TextView dateTv;

        HeaderViewHolder(View itemView) {
            super(itemView);
            dateTv = itemView.findViewById(R.id.tv_file_list_date);
        }
    }

    static class FileViewHolder extends RecyclerView.ViewHolder {
        private final ImageView thumbIv;
        private final ImageView videoIv;
        private final ImageView downloadedIv;
        private final ImageView markIv;
        private final TextView nameTv;

        FileViewHolder(View itemView) {
            super(itemView);
            thumbIv = itemView.findViewById(R.id.iv_file_item_thumb);
            videoIv = itemView.findViewById(R.id.iv_file_item_video);
            downloadedIv = itemView.findViewById(R.id.iv_file_item_downloaded);
            markIv = itemView.findViewById(R.id.iv_file_item_mark);
            nameTv = itemView.findViewById(R.id.tv_file_item_name);
        }
    }

    static class EmptyViewHolder extends RecyclerView.ViewHolder {
        EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }
}
