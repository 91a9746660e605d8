/*
 * The presenter's single call, loadFiles, takes a directory type index. The view receives a
 * loading flag, the dated rows built from a load, and messages from the bus. Every call returns
 * void, so results reach the view only through these callbacks.
 */
package com.pelveren.lercenker.main.contract;

import com.pelveren.lercenker.common.entity.FileBusinessEntity;
import com.pelveren.lercenker.common.entity.FileMessage;

import java.util.List;

/**
 * Contract of one file tab: the grid of one file type from one data source.
 */
public interface FileManager {

    interface View {
        void notifyLoadingStateChanged(boolean loading);

        /**
         * The rows to show: date headers, each followed by that date's files.
         */
        void updateFileList(List<FileBusinessEntity> data);

        /**
         * A message from the file pages' bus; the tab acts only on those stamped with its own
         * file type and data source.
         */
        void updateAdapter(FileMessage message);
    }

    interface Presenter {
        /**
         * Loads the camera's files of one directory type.
         */
        void loadFiles(int index);
    }
}
