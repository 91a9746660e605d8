/*
 * RecyclerView adapter that lists files with a progress bar and also drives their copying one at a
 * time through the CopyModel singleton. startCopy registers the adapter as CopyModel's listener
 * and copies the entry at copyPosition. Each onProgress updates that row, and at 100 it advances
 * copyPosition and starts the next url. After the last file, or on any error, the CompleteCallback
 * fires; on success it comes 500 ms later from a Timer thread.
 */
package com.pelveren.lercenker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelveren.android.base.logger.Logger;
import com.pelveren.lercenker.R;
import com.pelveren.lercenker.common.entity.CopyFileInfo;
import com.pelveren.lercenker.main.model.CopyModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import com.hjq.toast.ToastUtils;

public class CopyFileAdapter extends RecyclerView.Adapter<CopyFileAdapter.ViewHolder> implements CopyModel.TaskListener {
    /**
     * Used only to load the error strings shown in onError.
     */
    private Context mContext;
    /**
     * Index of the file being copied. Only onProgress advances it, and setData resets it to 0.
     */
    private int copyPosition = 0;
    private List<CopyFileInfo> mListData = new ArrayList<>();
    private CompleteCallback mCompleteCallback;

    public CopyFileAdapter(Context context) {
        mContext = context;
    }

    /**
     * Each position gets its own view type, so holders are never recycled across rows.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return mListData != null ? mListData.size() : 0;
    }

    public void setCompleteCallback(CompleteCallback callback) {
        mCompleteCallback = callback;
    }

    public interface CompleteCallback {
        void onCompleteCallback();
    }

    /**
     * Resets copyPosition, so startCopy begins at the first file of the new list. A null argument
     * throws.
     */
    public void setData(List<CopyFileInfo> copyFileInfos) {
        copyPosition = 0;

        if(null != mListData && mListData.size() != 0) {
            mListData.clear();
        }
        Objects.requireNonNull(mListData).addAll(copyFileInfos);
    }

    public void startCopy() {

        // With an empty list nothing starts, and the CompleteCallback never fires.
        if(null != mListData && mListData.size() > 0) {
            CopyModel copyModel = CopyModel.getInstance();
            copyModel.setTaskListener(this);
            copyModel.startCopy(mListData.get(copyPosition).getUrl());
        }
    }

    public void release() {
        CopyModel.getInstance().release();
    }

    public void removeCallback() {
        CopyModel.getInstance().removeCallback();
    }

    @NonNull
    @Override
    public CopyFileAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_copy_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CopyFileAdapter.ViewHolder holder, int position) {

        CopyFileInfo info = mListData.get(position);
        int schedule = info.getSchedule();

        holder.nameTv.setText(info.getName());
        holder.progressBar.setProgress(schedule);
        holder.progressTv.setText(schedule + "%");
    }

    @Override
    public void onProgress(int schedule) {
        // Progress is always applied to the row at copyPosition, since CopyModel reports no file
        // identity.
        mListData.get(copyPosition).setSchedule(schedule);
        notifyItemChanged(copyPosition);
        if(schedule == 100) {
            // Example with three files: at 100 on index 0, copyPosition becomes 1 and that url
            // starts. At 100 on index 2 the test fails and completion is signalled instead.
            if(copyPosition < mListData.size() - 1) {
                CopyModel.getInstance().startCopy(mListData.get(++copyPosition).getUrl());
            } else {
                if(null != mCompleteCallback) {
                    // The callback runs on the Timer's own thread after 500 ms, not on the main
                    // thread.
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            mCompleteCallback.onCompleteCallback();
                            Logger.d("copy complete: %s", mListData.get(copyPosition).getName());
                        }
                    }, 500);
                }
            }
        }
    }

    @Override
    public void onError(int error) {
        // Codes -9 and -13 get specific messages, and any other code shows the generic
        // device-files error.
        switch (error) {
            case -9:
                ToastUtils.show(mContext.getString(R.string.tip_tf_card_full));
                break;
            case -13:
                ToastUtils.show(mContext.getString(R.string.file_copy_error_write_fail));
                break;
            default:
                ToastUtils.show(R.string.file_list_get_device_files_error);
                break;
        }
        // The listener is detached and copyPosition is not advanced, so remaining files are not
        // copied. Completion is reported at once.
        CopyModel.getInstance().removeCallback();
        if(null != mCompleteCallback) {
            mCompleteCallback.onCompleteCallback();
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView nameTv;
        private TextView progressTv;
        private ProgressBar progressBar;

        ViewHolder(View itemView) {
            super(itemView);

            nameTv = itemView.findViewById(R.id.file_name);
            progressTv = itemView.findViewById(R.id.down_current);
            progressBar = itemView.findViewById(R.id.down_progress);
        }
    }
}
