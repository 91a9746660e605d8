/*
 * Each of the three constructors sets the routing ints and at most one payload, so a reader picks
 * the getter that matches messageType. Nothing changes after construction.
 */
package com.pelveren.lercenker.common.entity;

import java.util.List;

/**
 * A message on the file pages' bus (FileMessageLiveData): which tab (fileType, dataSource) it is
 * for, what it asks or tells (messageType), and its payload, a flag or the selected files.
 */
public class FileMessage {

    private final int fileType;

    private final int dataSource;

    private final int messageType;

    /**
     * false unless the boolean constructor set it.
     */
    private boolean value;

    /**
     * null unless the list constructor set it; the list is held as given, so later changes by the
     * sender show up here.
     */
    private List<FileBusinessEntity> selectedFileList;

    public FileMessage(int fileType, int dataSource, int messageType) {
        this.fileType = fileType;
        this.dataSource = dataSource;
        this.messageType = messageType;
    }

    public FileMessage(int fileType, int dataSource, int messageType, boolean value) {
        // Chains to the routing constructor so all three set fileType, dataSource and messageType
        // the same way.
        this(fileType, dataSource, messageType);
        this.value = value;
    }

    public FileMessage(int fileType, int dataSource, int messageType, List<FileBusinessEntity> selectedFileList) {
        this(fileType, dataSource, messageType);
        this.selectedFileList = selectedFileList;
    }

    public int getFileType() {
        return fileType;
    }

    public int getDataSource() {
        return dataSource;
    }

    public int getMessageType() {
        return messageType;
    }

    public boolean isValue() {
        return value;
    }

    public List<FileBusinessEntity> getSelectedFileList() {
        return selectedFileList;
    }
}
