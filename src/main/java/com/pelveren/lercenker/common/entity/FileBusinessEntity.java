/*
 * Describes one entry in a file listing, which can be a header, a data row or an empty placeholder
 * according to displayType. dataSource tells whether the entry is local, locally processed or on
 * the device, and fileType holds the kind of file. Int codes for all three come from the nested
 * constant classes. Each constructor fills a different subset of fields, and the others keep their
 * defaults: fileType -1, dataSource LOCAL_NORMAL and displayType DATA. equals and hashCode cover
 * the same eleven fields and leave out extra and thumbUrl.
 */
package com.pelveren.lercenker.common.entity;

import java.io.Serializable;
import java.util.Objects;

public class FileBusinessEntity implements Serializable {
    /**
     * file type
     */
    private int fileType = -1;

    /**
     * Free-form string that is excluded from equals, hashCode and toString.
     */
    private String extra;

    /**
     * data source
     */
    private int dataSource = DataSource.LOCAL_NORMAL;

    /**
     * display type
     */
    private int displayType = DisplayType.DATA;

    /**
     * date
     */
    private String date;
    /**
     * file name
     */
    private String name;
    /**
     * file path
     */
    private String fPath;
    /**
     * file size
     */
    private String size;
    /**
     * time code
     */
    private String timeCode;
    /**
     * shot time
     */
    private String time;
    /**
     * attr
     */
    private String attr;

    /**
     * remote video or photo url
     */
    private String url;

    /**
     * thumbnail
     */
    private String thumbUrl;

    /**
     * Leaves every string null and keeps the defaults fileType -1, dataSource LOCAL_NORMAL and
     * displayType DATA.
     */
    public FileBusinessEntity() {
    }

    /**
     * Sets only source and display type. For example, (DataSource.DEVICE, DisplayType.EMPTY)
     * yields an entry with fileType -1 and every string null.
     */
    public FileBusinessEntity(int dataSource, int displayType) {
        this.dataSource = dataSource;
        this.displayType = displayType;
    }

    /**
     * Fills the file metadata only. dataSource stays LOCAL_NORMAL, displayType stays DATA, and
     * date, url and thumbUrl stay null.
     */
    public FileBusinessEntity(String name, String fPath, String size, String timeCode, String time, String attr) {
        this.name = name;
        this.fPath = fPath;
        this.size = size;
        this.timeCode = timeCode;
        this.time = time;
        this.attr = attr;
    }

    /**
     * Sets only display type and date. For example, (DisplayType.HEADER, someDate) gives an entry
     * whose name, path and size remain null and whose dataSource is LOCAL_NORMAL.
     */
    public FileBusinessEntity(int displayType, String date) {
        this.displayType = displayType;
        this.date = date;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof FileBusinessEntity)) {
            return false;
        }

        FileBusinessEntity entity = (FileBusinessEntity)obj;
        // The three int codes compare by value and the eight strings through Objects.equals, so a
        // null matches a null. A single differing field gives false. Entries that differ only in
        // extra or thumbUrl are equal.
        return !(this.fileType != entity.fileType || this.dataSource != entity.dataSource ||
                this.displayType != entity.displayType || !Objects.equals(this.date, entity.date) ||
                !Objects.equals(this.name, entity.name) ||
                !Objects.equals(this.fPath, entity.fPath) ||
                !Objects.equals(this.size, entity.size) ||
                !Objects.equals(this.timeCode, entity.timeCode) ||
                !Objects.equals(this.time, entity.time) ||
                !Objects.equals(this.attr, entity.attr) ||
                !Objects.equals(this.url, entity.url));
    }

    public String getAttr() {
        return attr;
    }

    public int getDataSource() {
        return dataSource;
    }

    public String getDate() {
        return date;
    }

    public int getDisplayType() {
        return displayType;
    }

    public String getExtra() {
        return extra;
    }

    public String getFPath() {
        return fPath;
    }

    public int getFileType() {
        return fileType;
    }

    public String getName() {
        return name;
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

    public String getTimeCode() {
        return timeCode;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares. Adding a field to one of the two methods
        // without the other breaks the rule that equal objects share a hash code.
        return Objects.hash(this.fileType, this.dataSource, this.displayType, this.date, this.name,
                this.fPath, this.size, this.timeCode, this.time, this.attr, this.url);
    }

    public void setAttr(String attr) {
        this.attr = attr;
    }

    public void setDataSource(int dataSource) {
        this.dataSource = dataSource;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDisplayType(int displayType) {
        this.displayType = displayType;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setFPath(String fPath) {
        this.fPath = fPath;
    }

    /**
     * Expected values are the FileType constants. The default -1 matches none of them.
     */
    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public void setName(String name) {
        this.name = name;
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

    public void setTimeCode(String timeCode) {
        this.timeCode = timeCode;
    }

    /**
     * url takes part in equals and hashCode. Changing it, or any other compared field, while the
     * entry sits in a HashSet or is a HashMap key leaves it filed under its old hash.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Omits extra and thumbUrl and prints fields in the same order equals checks them.
     */
    @Override
    public String toString() {
        return "FileBusinessEntity{" +
                "fileType=" + fileType +
                ", dataSource=" + dataSource +
                ", displayType=" + displayType +
                ", date='" + date + '\'' +
                ", name='" + name + '\'' +
                ", fPath='" + fPath + '\'' +
                ", size='" + size + '\'' +
                ", timeCode='" + timeCode + '\'' +
                ", time='" + time + '\'' +
                ", attr='" + attr + '\'' +
                ", url='" + url + '\'' +
                '}';
    }

    /**
     * Codes stored in dataSource. LOCAL_NORMAL is the default for every constructor except the one
     * taking a data source.
     */
    public static final class DataSource {
        public static final int LOCAL_NORMAL = 0;
        public static final int LOCAL_PROCESSED = 1;
        public static final int DEVICE = 2;
    }

    /**
     * Codes stored in displayType. DATA is the default unless a constructor taking a display type
     * overrides it.
     */
    public static final class DisplayType {
        public static final int HEADER = 0;
        public static final int DATA = 1;
        public static final int EMPTY = 2;
    }

    /**
     * Codes stored in fileType. No constructor sets this field, so it stays -1 until setFileType
     * is called.
     */
    public static final class FileType {
        public static final int PHOTO = 0;
        public static final int VIDEO = 1;
        public static final int EFILE = 2;
        public static final int CUT = 3;
    }
}
