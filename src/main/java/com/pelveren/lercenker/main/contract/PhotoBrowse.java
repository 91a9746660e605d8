/*
 * setupData gives the presenter a list and a starting position, and showNext and showPrevious
 * return a boolean. The view receives each photo through showData. It also receives the outcome of
 * a delete, together with its position, through onDeleteResult.
 */
package com.pelveren.lercenker.main.contract;

import android.app.Activity;

import com.pelveren.lercenker.common.entity.FileDetail;

import java.util.List;

/**
 * Photo browser contract: one photo at a time out of a file page's list, in which the entries that
 * are no photo are null.
 */
public interface PhotoBrowse {
    interface View {
        void showData(FileDetail fileDetail);

        void onDeleteResult(int position, boolean success);
    }

    interface Presenter {
        void deleteFile(Activity activity);

        void setupData(int position, List<FileDetail> fileList);

        void share(Activity context, String fileType);

        FileDetail getCurrentFileInfo();

        boolean showNext();

        boolean showPrevious();
    }
}
