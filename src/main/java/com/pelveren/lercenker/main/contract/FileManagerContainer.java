/*
 * Splits the file page into a view and a presenter. The view is told about storage, loading, tabs,
 * deletes and copy or download lists. The presenter loads the directory types of a data source and
 * acts on a selection of files. Every presenter method returns void, so outcomes come back only
 * through the view callbacks.
 */
package com.pelveren.lercenker.main.contract;

import android.content.Context;

import com.pelveren.lercenker.common.entity.CopyFileInfo;
import com.pelveren.lercenker.common.entity.DownloadTask;
import com.pelveren.lercenker.common.entity.FileBusinessEntity;
import com.pelveren.lercenker.common.entity.FileMessage;

import java.util.List;

/**
 * Contract of the file page: the header, the directory tabs and the edit footer around the tabs of
 * one data source (0 local, 1 cut videos, 2 the camera).
 */
public interface FileManagerContainer {

    interface View {
        /**
         * The camera switched its storage; the current tab reloads.
         */
        void diskChangeResult();

        void notifyExternalStorageState(int state);

        /**
         * The camera's directories are known and the tabs are set.
         */
        void notifyInitFinished();

        void notifyLoadingStateChanged(boolean show);

        void notifyMultipleStorageState(boolean multipleStorageState);

        /**
         * The storage now in use: 0 eMMC, 1 TF card.
         */
        void notifyStorageChanged(int diskStatus);

        void notifyStorageSelectStateChanged(boolean isEnabled);

        /**
         * The result is a boxed Boolean, so an implementation can receive null as well as true or
         * false.
         */
        void onDeleteResult(Boolean result);

        void onReceiveMessage(FileMessage fileMessage);

        void showCopyDialog(List<CopyFileInfo> data);

        void showDownloadDialog(List<DownloadTask> data);

        void showToast(int resId);

        /**
         * One tab per directory type (0 photo, 1 video, 2 event video, 3 cut).
         */
        void updateDirTabs(List<Integer> subDirs);
    }

    interface Presenter {
        void addCopyData(Context context, List<FileBusinessEntity> infos);

        void addDownloadTask(List<FileBusinessEntity> infos);

        /**
         * fileType follows the directory type numbering of updateDirTabs, and dataSource follows
         * the data source numbering of this contract.
         */
        void deleteFile(Context context, int fileType, int dataSource, List<FileBusinessEntity> infos);

        void loadDirs(int dataSource);
    }
}
