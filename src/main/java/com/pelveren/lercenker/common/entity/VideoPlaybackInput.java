/*
 * An immutable pair: the file to play and its row in the page's list, so the player can report
 * that row back when it closes.
 */
package com.pelveren.lercenker.common.entity;

/**
 * What a file page hands to the video player: the file and its position in the page's list.
 */
public class VideoPlaybackInput {

    private final int position;

    private final FileDetail fileDetail;

    public VideoPlaybackInput(int position, FileDetail fileDetail) {
        this.position = position;
        this.fileDetail = fileDetail;
    }

    public int getPosition() {
        return position;
    }

    public FileDetail getFileDetail() {
        return fileDetail;
    }
}
