/*
 * A mutable holder: name and url are fixed at creation, while schedule is updated as the copy
 * moves on.
 */
package com.pelveren.lercenker.common.entity;

/**
 * One file being copied from the camera's eMMC to its TF card: its name, its path on the camera
 * and the copy progress in percent.
 */
public class CopyFileInfo {

    private final String name;

    /**
     * The file's path on the camera (FileBusinessEntity.extra).
     */
    private final String url;

    /**
     * Copy progress in percent; the only field that changes after construction.
     */
    private int schedule;

    public CopyFileInfo(String name, String url, int schedule) {
        this.name = name;
        this.url = url;
        this.schedule = schedule;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public int getSchedule() {
        return schedule;
    }

    public void setSchedule(int schedule) {
        this.schedule = schedule;
    }
}
