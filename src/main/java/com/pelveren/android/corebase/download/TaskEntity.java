/*
 * Immutable Room row; Room builds it through the constructor, whose parameter names match the
 * fields, and reads it back through the getters.
 */
package com.pelveren.android.corebase.download;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * The stored record of one download, one row per target it was built with.
 * <p>
 * {@code filePath} is where the file is: the target while it downloads, the final name (markers
 * removed) once complete. While it downloads the bytes go to {@code filePath + fileName}, where
 * fileName is the temporary suffix of the task.
 * </p>
 */
@Entity(tableName = "download_task")
public class TaskEntity {

    /**
     * The target is the key, so there is one record per target path, and each Task.save replaces
     * that row.
     */
    @PrimaryKey
    @NonNull
    private final String target;
    private final String tag;
    private final String url;
    private final String filePath;
    /**
     * For example, a target of "a_tmp_5.mp4" with a suffix of ".part" puts the bytes in
     * "a_tmp_5.mp4.part" until the rename.
     */
    private final String fileName;
    private final long downloadedSize;
    /**
     * -1 when the server sent no length, in which case downloadedSize has no upper bound to
     * compare against.
     */
    private final long totalSize;

    public TaskEntity(@NonNull String target, String tag, String url, String filePath, String fileName,
                      long downloadedSize, long totalSize) {
        this.target = target;
        this.tag = tag;
        this.url = url;
        this.filePath = filePath;
        this.fileName = fileName;
        this.downloadedSize = downloadedSize;
        this.totalSize = totalSize;
    }

    @NonNull
    public String getTarget() {
        return target;
    }

    public String getTag() {
        return tag;
    }

    public String getUrl() {
        return url;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public long getDownloadedSize() {
        return downloadedSize;
    }

    public long getTotalSize() {
        return totalSize;
    }
}
