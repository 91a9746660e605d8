/*
 * Carries three values out of a result Intent; from() reads them with defaults, so a missing extra
 * reads as no delete, no download and position 0.
 */
package com.pelveren.lercenker.common.entity;

import android.content.Intent;

/**
 * What the video player or the photo browser tells the file page when it closes: whether the file
 * was deleted or downloaded, and its position in the page's list.
 */
public class MediaResult {

    private final boolean deleteEvent;

    private final boolean downloadEvent;

    private final int position;

    public MediaResult(boolean deleteEvent, boolean downloadEvent, int position) {
        this.deleteEvent = deleteEvent;
        this.downloadEvent = downloadEvent;
        this.position = position;
    }

    /**
     * Reads the extras "delete_event", "download_event" and "position" of a result intent.
     */
    public static MediaResult from(Intent intent) {
        // A missing position reads as 0, the same value as the first item in the list.
        return new MediaResult(intent.getBooleanExtra("delete_event", false),
                intent.getBooleanExtra("download_event", false),
                intent.getIntExtra("position", 0));
    }

    public boolean isDeleteEvent() {
        return deleteEvent;
    }

    public boolean isDownloadEvent() {
        return downloadEvent;
    }

    public int getPosition() {
        return position;
    }
}
