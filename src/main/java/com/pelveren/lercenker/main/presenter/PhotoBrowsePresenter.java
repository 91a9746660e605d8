/*
 * Drives a photo browser over a list of files and a current index, both stored by setupData. Every
 * other method reads those fields, so setupData must run first. showNext and showPrevious move the
 * index past null entries and show the entry they land on. share, deleteFile and
 * getCurrentFileInfo act on the entry at the index. Deleting goes through RxLinkSDK for files that
 * exist on the device, and through a local file delete otherwise.
 */
package com.pelveren.lercenker.main.presenter;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import com.pelveren.android.androidfit.XFileUtil;
import com.pelveren.android.base.logger.Logger;
import com.pelveren.android.common.mvp.AbsPresenter;
import com.pelveren.android.corebase.share.XShare;
import com.pelveren.lercenker.common.entity.FileDetail;
import com.pelveren.lercenker.common.util.LinkSDKUtil;
import com.pelveren.lercenker.main.contract.PhotoBrowse;
import com.pelveren.lercenker.model.RxLinkSDK;
import com.pelveren.open.link.LinkResult;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class PhotoBrowsePresenter extends AbsPresenter<PhotoBrowse.View> implements PhotoBrowse.Presenter {
    private List<FileDetail> mFileList;
    /**
     * Index into mFileList of the entry now shown; setupData and the navigation methods change it.
     */
    private int mPosition;

    public PhotoBrowsePresenter(PhotoBrowse.View view) {
        super(view);
    }

    @Override
    public void deleteFile(Activity activity) {
        // The index is captured so the asynchronous callbacks report the position that was
        // deleted, even if navigation moves mPosition first.
        int delPosition = mPosition;
        FileDetail fileDetail = mFileList.get(delPosition);
        if (fileDetail.isExistsInDevice()) {
            RxLinkSDK.deleteFile(fileDetail.getRemotePath())
                    .doOnNext(result -> {
                        Logger.d("delete file result: %s", result);
                        // Turning an error result into an exception sends it to the error
                        // callback, so the view gets false. A stream that completes without an
                        // error gives true.
                        if (LinkSDKUtil.hasError(result)) {
                            LinkSDKUtil.throwException(result);
                        }
                    })
                    .as(bindLifecycle())
                    .subscribe((LinkResult result) -> {
                            }, e -> getView().onDeleteResult(delPosition, false),
                            () -> getView().onDeleteResult(delPosition, true)
                    );
        } else {
            // Deletes the local file at once; this branch never calls onDeleteResult.
            XFileUtil.delete(activity, fileDetail.getLocalPath());
        }
    }

    @Override
    public void setupData(int position, List<FileDetail> fileList) {
        mFileList = fileList;
        mPosition = position;
        // Both fields are stored before this check, so an out-of-range position still becomes
        // current and only showData is skipped. For example, with 3 files and position 3, nothing
        // is shown.
        if (mFileList == null || mFileList.isEmpty() || mPosition < 0 || mPosition > mFileList.size() - 1) {
            return;
        }
        FileDetail fileDetail = mFileList.get(position);
        getView().showData(fileDetail);
    }

    /**
     * Returns the scale that makes the image height fill 80% of the screen height. Only the bounds
     * are decoded, not the pixels. For example, a 2000 px screen and a 1000 px image give 0.8 ×
     * 2000 / 1000 = 1.6.
     */
    public float getPhotoScale(Context context, String photoPath) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // Read only the image bounds without decoding pixels
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photoPath, opt);
        int originHeight = opt.outHeight;
        opt.inSampleSize = 1;
        opt.inJustDecodeBounds = false;
        return 0.8f * dm.heightPixels / originHeight;
    }

    @Override
    public void share(Activity context, String fileType) {
        MobclickAgent.onEvent(context, "share");
        XShare.share(context, mFileList.get(mPosition).getLocalPath(), "com.pelveren.hunter.fileprovider", mFileList.get(mPosition).getName());
    }

    @Override
    public FileDetail getCurrentFileInfo() {
        return mFileList.get(mPosition);
    }

    @Override
    public boolean showNext() {
        if (mFileList == null || mFileList.isEmpty() || mPosition == mFileList.size() - 1) {
            return false;
        }

        // The start index is saved so it can be restored if every later entry is null. For
        // example, with [a, b, null, null] at index 1, the scan reaches 3, finds null, goes back
        // to 1 and returns false.
        int position = mPosition;
        FileDetail detail = mFileList.get(++mPosition);
        while (detail == null && mPosition != mFileList.size() - 1) {
            ++mPosition;//检查clip是否为null?
            detail = mFileList.get(mPosition);
        }

        if (detail == null) {
            mPosition = position;
            return false;
        }
        getView().showData(detail);
        return true;
    }

    @Override
    public boolean showPrevious() {
        // Index 1 is the lower bound here. At 1 the method returns false, and the backward scan
        // stops at 1. If the scan ends on a null, mPosition stays where the scan stopped.
        if (mFileList == null || mFileList.isEmpty() || mPosition == 1) {
            return false;
        }

        FileDetail detail = mFileList.get(--mPosition);
        while (detail == null && mPosition != 1) {
            --mPosition;
            detail = mFileList.get(mPosition);
        }

        if (detail == null) {
            return false;
        }
        getView().showData(detail);
        return true;
    }
}
