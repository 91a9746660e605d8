/*
 * Callback contract of Task; DownloadListAdapter implements it to redraw rows and to notice when
 * every task has ended.
 */
package com.pelveren.android.corebase.download;

/**
 * What a {@link Task} reports, always on the main thread. A task ends with exactly one of
 * {@link #onComplete}, {@link #onError} or {@link #onCancel}; {@link #onPause} leaves it startable
 * again.
 */
public interface TaskListener {

    /**
     * @param totalSize -1 while the server has not told the length
     */
    void onProgress(Task task, long downloadedSize, long totalSize);

    /**
     * Also posted when a queued task is paused before it ever runs.
     */
    void onPause(Task task);

    void onCancel(Task task);

    /**
     * The file is complete under its final name, {@link Task#getFilePath()}.
     */
    void onComplete(Task task);

    void onError(Task task, Exception e);
}
