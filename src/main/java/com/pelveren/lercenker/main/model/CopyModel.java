/*
 * Starts a file copy on the device through RxLinkSDK, then polls its progress once a second on a
 * Handler and reports progress and errors to a single TaskListener. startCopy resets the failure
 * counter, and only when the copy request stream completes does qrySchedule post the
 * self-reposting Runnable. Failed polls are counted and reported only after MAX_COUNT have
 * accumulated. Setting a new listener redirects the callbacks of a copy already in progress.
 */
package com.pelveren.lercenker.main.model;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.text.TextUtils;

import com.pelveren.android.base.logger.Logger;
import com.pelveren.lercenker.common.util.LinkSDKUtil;
import com.pelveren.lercenker.excption.LinkSDKException;
import com.pelveren.lercenker.model.RxLinkSDK;
import com.pelveren.open.link.LinkCode;

public class CopyModel {

    private static final int MAX_COUNT = 5;
    /**
     * The no-argument constructor binds this Handler to the Looper of the thread that first calls
     * getInstance, and the polling Runnable runs on that thread.
     */
    private Handler mHandler = new Handler();
    private TaskListener mTaskListener;
    /**
     * Counts failed polls since the last startCopy. A successful poll does not reset it, so
     * failures one to five only raise it to 5, and the sixth and every later failure in that copy
     * is reported.
     */
    private int copyProgressOnFailCount = 0;
    private static CopyModel mCopyModel;

    /**
     * Creates the shared instance on the first call. After release, the next call creates a new
     * instance with a new Handler.
     */
    public static CopyModel getInstance() {
        if (mCopyModel == null) {
            synchronized (CopyModel.class) {
                if (mCopyModel == null) {
                    mCopyModel = new CopyModel();
                }
            }
        }
        return mCopyModel;
    }

    public interface TaskListener {

        /**
         * Not found file or copy failed.
         */
        void onError(int state);

        /**
         * Copy progress
         */
        void onProgress(int progress);

    }

    public void setTaskListener(TaskListener listener) {
        this.mTaskListener = listener;
    }

    @SuppressLint("CheckResult")
    public void startCopy(String url)
    {
        copyProgressOnFailCount = 0;
        // A null or empty url does nothing: no error is reported and no polling starts.
        if (!TextUtils.isEmpty(url)) {
            // Polling starts only when this stream completes. Any error, including one thrown from
            // doOnNext, is logged and reported through onError with the device's state, or -99.
            RxLinkSDK.copyFile(url)
                    .doOnNext(res -> {
                        if (LinkSDKUtil.hasError(res)) {
                            LinkSDKUtil.throwException(res);
                        }
                    })
                    .subscribe(res -> {
                        }, e -> {
                            Logger.e(e, "copy file failed");
                            if (mTaskListener != null) {
                                mTaskListener.onError(e instanceof LinkSDKException ? ((LinkSDKException) e).getState()
                                        : LinkCode.StateCode.LINK_STATE_UNDEFINE);
                            }
                        },
                            () -> {
                            qrySchedule();
                        });
        }
    }

    public void qrySchedule()
    {
        mHandler.post(mRunnable);
    }

    @SuppressLint("CheckResult")
    private void qryScheduleInternal() {
        try {
            RxLinkSDK.getFileCopyProgress()
                    .subscribe(res -> {
                                // A non-zero code counts as a failed poll in the same way as a
                                // thrown error, and once the limit is passed the code itself goes
                                // to onError.
                                if (res.getCode() == 0) {
                                    // The data is the progress, 0-100; 100 ends the copy.
                                    if (res.getData() >= 0) {
                                        int  progress = res.getData();
                                        if (progress == 100) {
                                            mHandler.removeCallbacks(mRunnable); // stop check schedule when copy end
                                        }

                                        // A progress of 0 is not passed on, so the listener first
                                        // hears of the copy at 1 or more.
                                        if (progress > 0 && progress <= 100) {
                                            if (mTaskListener != null) {
                                                mTaskListener.onProgress(progress);
                                            }
                                        }
                                    } else {
                                        // A negative value is the camera's error code.
                                        if (mTaskListener != null) {
                                            mTaskListener.onError(res.getData());
                                        }
                                    }
                                } else if (copyProgressOnFailCount < MAX_COUNT) {
                                    copyProgressOnFailCount++;
                                } else if (mTaskListener != null) { // Notifies exceptions.
                                    mTaskListener.onError(res.getCode());
                                }
                            }, e -> {
                                Logger.e(e, "check copy progress failed");
                                if (copyProgressOnFailCount < MAX_COUNT) {
                                    copyProgressOnFailCount++;
                                } else if (mTaskListener != null) { // Notifies exceptions.
                                    mTaskListener.onError(LinkCode.StateCode.LINK_STATE_UNDEFINE);
                                }
                            },
                            () -> {
                            });
        } catch (Exception e) {
            // Only exceptions thrown while setting up the subscription land here; errors inside
            // the stream go to the error handler above.
            e.printStackTrace();
        }
    }

    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            qryScheduleInternal();
            // The next run is posted one second after this one starts its query, whatever that
            // query returns.
            mHandler.postDelayed(this, 1000);
        }
    };

    public void removeCallback()
    {
        mHandler.removeCallbacks(mRunnable);
    }

    public void release()
    {
        // Only the static reference is cleared; a Runnable already posted keeps polling on the
        // Handler until removeCallback is called on this instance.
        if (mCopyModel != null) {
            mCopyModel = null;
        }
    }
}
