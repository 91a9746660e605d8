/*
 * Records one file's name, URLs, size and shot time, its device and local paths, three presence
 * flags and an int data source. There is only one constructor, and it takes every field except
 * none. Setters then allow later changes. equals and hashCode both read all eleven fields through
 * the getters, so any change to any field alters identity.
 */
package com.pelveren.lercenker.common.entity;

import java.io.Serializable;
import java.util.Objects;

public class FileDetail implements Serializable {

    // file name
    private String name;

    // file url
    private String url;

    // file size
    private String size;

    // file shot time
    private String time;

    // file path in device
    private String remotePath;

    // file path in local
    private String localPath;

    // exists in device
    private boolean existsInDevice;

    // exists in local
    private boolean existsInLocal;

    // exists in efile
    private boolean existsInEFile;

    private String thumbUrl;

    /**
     * A plain int compared by value in equals and hashed in boxed form in hashCode.
     */
    private int dataSource;

    /**
     * Parameters do not follow field order: url precedes thumbUrl, existsInEFile comes eighth and
     * time comes last. Adjacent arguments of the same type, such as url and thumbUrl or size and
     * time, compile if swapped, so callers must match this exact order.
     */
    public FileDetail(String name, boolean existsInDevice, String remotePath, boolean existsInLocal,
                      String localPath, String url, String thumbUrl, boolean existsInEFile, String size,
                      int dataSource, String time) {
        this.name = name;
        this.existsInDevice = existsInDevice;
        this.remotePath = remotePath;
        this.existsInLocal = existsInLocal;
        this.localPath = localPath;
        this.url = url;
        this.existsInEFile = existsInEFile;
        this.size = size;
        this.dataSource = dataSource;
        this.thumbUrl = thumbUrl;
        this.time = time;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof FileDetail)) {
            return false;
        }

        FileDetail detail = (FileDetail)obj;
        // Compares the three flags and dataSource first, then the seven strings with
        // Objects.equals, where null equals null. Equality needs all eleven fields to match.
        return !(this.isExistsInDevice() != detail.isExistsInDevice() ||
                this.isExistsInLocal() != detail.isExistsInLocal() ||
                this.isExistsInEFile() != detail.isExistsInEFile() ||
                this.getDataSource() != detail.getDataSource() ||
                !Objects.equals(this.getName(), detail.getName()) ||
                !Objects.equals(this.getUrl(), detail.getUrl()) ||
                !Objects.equals(this.getSize(), detail.getSize()) ||
                !Objects.equals(this.getTime(), detail.getTime()) ||
                !Objects.equals(this.getRemotePath(), detail.getRemotePath()) ||
                !Objects.equals(this.getLocalPath(), detail.getLocalPath()) ||
                !Objects.equals(this.getThumbUrl(), detail.getThumbUrl()));
    }

    public int getDataSource() {
        return dataSource;
    }

    public String getLocalPath() {
        return localPath;
    }

    public String getName() {
        return name;
    }

    public String getRemotePath() {
        return remotePath;
    }

    public String getSize() {
        return size;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public String getTime() {
        return time;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes the booleans and the int. It covers the same eleven fields as equals,
        // in a different order, which does not affect consistency.
        return Objects.hash(this.getName(), this.getUrl(), this.getSize(), this.getTime(),
                this.getRemotePath(), this.getLocalPath(), this.isExistsInDevice(),
                this.isExistsInLocal(), this.isExistsInEFile(), this.getThumbUrl(),
                this.getDataSource());
    }

    public boolean isExistsInDevice() {
        return existsInDevice;
    }

    public boolean isExistsInEFile() {
        return existsInEFile;
    }

    public boolean isExistsInLocal() {
        return existsInLocal;
    }

    /**
     * Every setter changes a field used by hashCode. A FileDetail already stored in a hash-based
     * collection should not be mutated.
     */
    public void setDataSource(int dataSource) {
        this.dataSource = dataSource;
    }

    public void setExistsInDevice(boolean existsInDevice) {
        this.existsInDevice = existsInDevice;
    }

    public void setExistsInEFile(boolean existsInEFile) {
        this.existsInEFile = existsInEFile;
    }

    public void setExistsInLocal(boolean existsInLocal) {
        this.existsInLocal = existsInLocal;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRemotePath(String remotePath) {
        this.remotePath = remotePath;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Lists every field, in declaration order.
     */
    @Override
    public String toString() {
        return "FileDetail{" +
                "name='" + name + '\'' +
                ", url='" + url + '\'' +
                ", size='" + size + '\'' +
                ", time='" + time + '\'' +
                ", remotePath='" + remotePath + '\'' +
                ", localPath='" + localPath + '\'' +
                ", existsInDevice=" + existsInDevice +
                ", existsInLocal=" + existsInLocal +
                ", existsInEFile=" + existsInEFile +
                ", thumbUrl='" + thumbUrl + '\'' +
                ", dataSource=" + dataSource +
                '}';
    }
}
