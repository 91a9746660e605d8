/*
 * Mutable record of one camera file, filled through setters and read through getters with no
 * checks or derived values. Fields read null or 0 until they are set. Since it holds only
 * primitives and Strings and implements Serializable, a whole instance can be put into an Intent
 * or Bundle.
 */
package com.pelveren.open.link;

import java.io.Serializable;

/**
 * One media file on the camera. extra is its path on the camera, which delete and copy take.
 */
public class LinkFile implements Serializable {

    private String name;
    private long size;
    /**
     * Stored as given, so a source in seconds must be multiplied by 1000 before setTimestamp.
     */
    private long timestamp;
    private String downloadUrl;
    private String showUrl;
    private String thumbUrl;
    /**
     * Kept as an opaque string and passed back unchanged to delete and copy, so it must not be
     * altered between listing and those calls.
     */
    private String extra;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    /**
     * Milliseconds since the epoch.
     */
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getShowUrl() {
        return showUrl;
    }

    public void setShowUrl(String showUrl) {
        this.showUrl = showUrl;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
