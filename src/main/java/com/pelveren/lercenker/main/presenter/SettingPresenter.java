/*
 * Clears the app cache and reads its total size off the main thread, through
 * RxHelper.schedulersIO2Main, and hands results to the settings view. Each stream is tied to the
 * presenter through bindLifecycle. clearAllCache chains into setCacheSize on completion, so the
 * displayed size refreshes after a clear.
 */
package com.pelveren.lercenker.main.presenter;

import android.app.Activity;
import android.content.Context;

import com.pelveren.android.common.mvp.AbsPresenter;
import com.pelveren.lercenker.common.dialog.LoadingDialog;
import com.pelveren.lercenker.common.util.FileUtil;
import com.pelveren.lercenker.common.util.RxHelper;
import com.pelveren.lercenker.main.contract.Setting;

import io.reactivex.Observable;

public class SettingPresenter extends AbsPresenter<Setting.View> implements Setting.Presenter {
    public SettingPresenter(Setting.View view) {
        super(view);
    }

    @Override
    public void clearAllCache(Activity activity) {
        // The boolean from FileUtil.clearAllCache is ignored. Completion, which follows only a
        // successful map, triggers a fresh size read. A failure only cancels the LoadingDialog,
        // and the old size stays shown.
        Observable.just(activity)
                .map(FileUtil::clearAllCache)
                .compose(RxHelper.schedulersIO2Main())
                .as(bindLifecycle())
                .subscribe(
                        aBoolean -> {

                        },
                        throwable -> LoadingDialog.getInstance().cancel(),
                        () -> setCacheSize(activity)
                );
    }

    @Override
    public void setCacheSize(Context context) {
        // The value from FileUtil.getTotalCacheSize reaches updateCacheSize on the main thread.
        // Errors are swallowed, leaving the previous text in place.
        Observable.just(context)
                .map(FileUtil::getTotalCacheSize)
                .compose(RxHelper.schedulersIO2Main())
                .as(bindLifecycle())
                .subscribe(
                        s -> getView().updateCacheSize(s),
                        throwable -> {
                        },
                        () -> {

                        }
                );
    }
}
