/*
 * Loads one file list for the view. Device files come from RxLinkSDK and local files from a
 * picture or movie folder through FileModel, and each list is converted to FileBusinessEntity
 * items before reaching the view. File messages from the shared FileMessageLiveData are forwarded
 * to the view's adapter.
 */
package com.pelveren.lercenker.main.presenter;

import androidx.lifecycle.LifecycleOwner;

import com.pelveren.android.common.mvp.AbsPresenter;
import com.pelveren.lercenker.common.constant.FileConstant;
import com.pelveren.lercenker.common.dialog.LoadingDialog;
import com.pelveren.lercenker.common.entity.FileBusinessEntity;
import com.pelveren.lercenker.common.util.LinkSDKUtil;
import com.pelveren.lercenker.main.contract.FileManager;
import com.pelveren.lercenker.main.livedata.FileMessageLiveData;
import com.pelveren.lercenker.main.model.FileModel;
import com.pelveren.lercenker.model.RxLinkSDK;
import com.pelveren.open.link.LinkFile;

import io.reactivex.observers.DisposableObserver;

import java.util.List;

public class FileManagerPresenter extends AbsPresenter<FileManager.View> implements FileManager.Presenter {

    /**
     * Passed as the count along with a start of 0, so one request asks the device for every file
     * at that index.
     */
    private static final Integer DEFAULT_FILE_LOAD_COUNT = Integer.MAX_VALUE;

    public FileManagerPresenter(FileManager.View view) {
        super(view);
    }

    // load device files.
    @Override
    public void loadFiles(int index) {
        loadDeviceFile(index);
    }

    //从设备获取文件
    public void loadDeviceFile(int index) {
        // processNewFile runs only for results with no error. doFinally hides the loading state
        // after success, after an ignored error and after disposal.
        RxLinkSDK.getFileList(index, 0, DEFAULT_FILE_LOAD_COUNT)
                .doOnSubscribe(disposable -> getView().notifyLoadingStateChanged(true))
                .doOnNext(result -> {
                    if (LinkSDKUtil.hasError(result)) {
                        LinkSDKUtil.throwException(result);
                    }
                    processNewFile(result.getData(), index);
                })
                .doOnError(e -> {
                    // 忽略错误
                })
                .doFinally(() -> getView().notifyLoadingStateChanged(false))
                .as(bindLifecycle())
                .subscribe();
    }

    private void processNewFile(List<LinkFile> result, int index) {
        // First the device's LinkFile list is turned into entities tagged with the index, then
        // getDeviceFileList produces the list that the view receives.
        List<FileBusinessEntity> list = FileModel.getInstance().switchFileBusinessEntities(result, index);
        List<FileBusinessEntity> deviceFileList = FileModel.getInstance().getDeviceFileList(list);
        getView().updateFileList(deviceFileList);
    }

    //从本地获取文件 0 照片  1 视频
    public void loadLocalFile(int index) {
        String rootPath = FileConstant.PICTURES_ROOT_STORAGE_PATH;
        // Any index other than 0 selects the movies folder, not just 1.
        if (index != 0) {
            rootPath = FileConstant.MOVIES_ROOT_STORAGE_PATH;
        }
        FileModel.getInstance().getFileListByDir(rootPath, new DisposableObserver<List<FileBusinessEntity>>() {
            @Override
            public void onComplete() {
                LoadingDialog.getInstance().cancel();
            }

            @Override
            public void onError(Throwable e) {
                LoadingDialog.getInstance().cancel();
            }

            @Override
            protected void onStart() {
                super.onStart();
                // The loading state here goes through the LoadingDialog singleton, not the view.
                // It is shown when the observer starts and cancelled on completion or error.
                LoadingDialog.getInstance().show();
            }

            @Override
            public void onNext(List<FileBusinessEntity> infos) {
                getView().updateFileList(FileModel.getInstance().getFileList(index, infos));
            }
        }, bindLifecycle());
    }

    //监听文件状态变化
    public void observeFileState(LifecycleOwner lifecycleOwner) {
        FileMessageLiveData.getInstance().get().observe(lifecycleOwner, result -> getView().updateAdapter(result));
    }

    public void removeFileStateObserver(LifecycleOwner lifecycleOwner) {
        // Drops every observer registered with this owner on the shared LiveData, not only the one
        // added by observeFileState.
        FileMessageLiveData.getInstance().get().removeObservers(lifecycleOwner);
    }
}
