/*
 * Pairs a download Task with its file size, kept as text rather than a number; both are fixed at
 * construction.
 */
package com.pelveren.lercenker.common.entity;

import com.pelveren.android.corebase.download.Task;

/**
 * A download shown in the download dialog: its task and the size of the file, as text in bytes.
 */
public class DownloadTask {

    private final Task task;
    /**
     * Text in bytes; parse it before doing arithmetic.
     */
    private final String size;

    public DownloadTask(Task task, String size) {
        this.task = task;
        this.size = size;
    }

    public Task getTask() {
        return task;
    }

    public String getSize() {
        return size;
    }
}
