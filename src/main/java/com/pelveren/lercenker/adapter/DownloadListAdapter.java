/*
 * RecyclerView adapter that is also the TaskListener of every task it holds: each report redraws
 * that task's row, and each end report also checks whether the whole list has ended. Rows read the
 * task's current sizes when they are bound, so a redraw is all a progress report needs. A flag
 * makes the final onComplete fire once per startAll round.
 */
package com.pelveren.lercenker.adapter;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelveren.android.base.logger.Logger;
import com.pelveren.android.corebase.download.Task;
import com.pelveren.android.corebase.download.TaskListener;
import com.pelveren.lercenker.R;
import com.pelveren.lercenker.common.entity.DownloadTask;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the download dialog, one per task with its name, size and progress. It starts,
 * pauses and cancels the tasks together and calls {@link OnCompleteListener#onComplete} once
 * when every task has ended (done, failed or canceled).
 */
public class DownloadListAdapter extends RecyclerView.Adapter<DownloadListAdapter.ViewHolder> implements TaskListener {

    private final Context mContext;
    private final List<DownloadTask> mListData = new ArrayList<>();
    private OnCompleteListener mOnCompleteListener;
    /** Set once onComplete has been called for the tasks started last; startAll clears it. */
    private boolean mCompleteNotified = false;

    public DownloadListAdapter(Context context) {
        mContext = context;
    }

    public void setOnCompleteListener(OnCompleteListener listener) {
        mOnCompleteListener = listener;
    }

    public void setData(List<DownloadTask> list) {
        mListData.clear();
        mListData.addAll(list);
        for (DownloadTask downloadTask : mListData) {
            downloadTask.getTask().setListener(this);
        }
    }

    @Override
    public int getItemCount() {
        return mListData.size();
    }

    public void startAll() {
        // Cleared first so that the round started here can report its own end, even if the last
        // round already did.
        mCompleteNotified = false;
        for (DownloadTask downloadTask : mListData) {
            // Completed tasks ignore start but still count as ended in checkAllEnded.
            downloadTask.getTask().start();
        }
    }

    public void pauseAll() {
        for (DownloadTask downloadTask : mListData) {
            // Each pause posts onPause, which ends nothing, so onComplete waits until the tasks
            // are started again and finish.
            downloadTask.getTask().pause();
        }
    }

    /**
     * Cancels the tasks that have not ended; once their cancel is reported, onComplete(true)
     * follows unless it was already called.
     *
     * @param clearRecord also drop their records and partial files
     */
    public void cancelAll(boolean clearRecord) {
        for (DownloadTask downloadTask : mListData) {
            // Completed or already canceled tasks ignore this call; each of the others posts
            // onCancel, which runs checkAllEnded.
            downloadTask.getTask().cancel(clearRecord);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_download_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        DownloadTask downloadTask = mListData.get(position);
        Task task = downloadTask.getTask();
        // The multiplication is done in long before the cast: 2,500 of 10,000 bytes gives 25; an
        // unknown or zero total shows 0.
        int progress = task.getTotalSize() > 0 ? (int) (task.getDownloadedSize() * 100 / task.getTotalSize()) : 0;

        holder.nameTv.setText(task.getTag());
        // getSize must be a decimal byte count, because Long.parseLong throws
        // NumberFormatException otherwise.
        holder.sizeTv.setText(Formatter.formatFileSize(mContext, Long.parseLong(downloadTask.getSize())));
        holder.progressBar.setProgress(progress);
        holder.progressTv.setText(progress + "%");
    }

    @Override
    public void onProgress(Task task, long downloadedSize, long totalSize) {
        notifyTaskChanged(task);
    }

    @Override
    public void onPause(Task task) {
        notifyTaskChanged(task);
    }

    @Override
    public void onCancel(Task task) {
        notifyTaskChanged(task);
        checkAllEnded();
    }

    @Override
    public void onComplete(Task task) {
        notifyTaskChanged(task);
        checkAllEnded();
    }

    @Override
    public void onError(Task task, Exception e) {
        Logger.e(e, "download %s failed", task.getTag());
        notifyTaskChanged(task);
        checkAllEnded();
    }

    private void notifyTaskChanged(Task task) {
        for (int i = 0; i < mListData.size(); i++) {
            // Tasks are matched by identity, and every row holding the task is redrawn.
            if (mListData.get(i).getTask() == task) {
                notifyItemChanged(i);
            }
        }
    }

    /**
     * Calls onComplete once all tasks have ended: interrupted unless every one is done.
     */
    private void checkAllEnded() {
        if (mCompleteNotified) {
            return;
        }
        boolean interrupted = false;
        for (DownloadTask downloadTask : mListData) {
            int state = downloadTask.getTask().getState();
            // Any task that is idle, queued, running or paused means the list has not ended yet.
            if (state != Task.STATE_COMPLETED && state != Task.STATE_ERROR && state != Task.STATE_CANCELED) {
                return;
            }
            // For example, two completed tasks and one failed task give isInterrupted true; three
            // completed tasks give false.
            interrupted |= state != Task.STATE_COMPLETED;
        }
        // Set even when no listener is present, so a listener set later does not receive this
        // round's end.
        mCompleteNotified = true;
        if (mOnCompleteListener != null) {
            mOnCompleteListener.onComplete(interrupted);
        }
    }

    public interface OnCompleteListener {
        void onComplete(boolean isInterrupted);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameTv;
        private final TextView sizeTv;
        private final TextView progressTv;
        private final ProgressBar progressBar;

        ViewHolder(View itemView) {
            super(itemView);

            nameTv = itemView.findViewById(R.id.file_name);
            sizeTv = itemView.findViewById(R.id.down_size);
            progressTv = itemView.findViewById(R.id.down_current);
            progressBar = itemView.findViewById(R.id.down_progress);
        }
    }
}
