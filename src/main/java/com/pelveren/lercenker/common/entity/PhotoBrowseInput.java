/*
 * An immutable pair; because the list keeps nulls in place of non-photos, position indexes the
 * same row as in the page's list.
 */
package com.pelveren.lercenker.common.entity;

import java.util.List;

/**
 * What a file page hands to the photo browser: the page's whole list, with null for every entry
 * that is no photo, and the position of the tapped one.
 */
public class PhotoBrowseInput {

    private final int position;

    /**
     * Held as given; entries may be null.
     */
    private final List<FileDetail> fileList;

    public PhotoBrowseInput(int position, List<FileDetail> fileList) {
        this.position = position;
        this.fileList = fileList;
    }

    public int getPosition() {
        return position;
    }

    public List<FileDetail> getFileList() {
        return fileList;
    }
}
