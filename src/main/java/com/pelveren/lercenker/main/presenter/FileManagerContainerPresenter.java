/*
 * Drives the file manager container screen: it sets up device playback storage, starts copy,
 * download and delete actions, switches the storage area, and passes file messages on to the view.
 * Device work runs as RxLinkSDK observable chains. Their doOnNext steps store capability flags and
 * storage state in the presenter's fields, and later steps of the same chain read them back.
 * initDeviceFileState therefore runs the checks in a fixed order: work mode, multiple storage,
 * storage select, format support, external state, area selection and then the directory list. Each
 * capability flag starts out false and changes only when the device returns a result with no
 * error.
 */
package com.pelveren.lercenker.main.presenter;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import com.pelveren.android.base.logger.Logger;
import com.pelveren.android.common.mvp.AbsPresenter;
import com.pelveren.lercenker.R;
import com.pelveren.lercenker.common.entity.CopyFileInfo;
import com.pelveren.lercenker.common.entity.DownloadTask;
import com.pelveren.lercenker.common.entity.FileBusinessEntity;
import com.pelveren.lercenker.common.entity.FileMessage;
import com.pelveren.lercenker.common.util.FileUtil;
import com.pelveren.lercenker.common.util.LinkSDKUtil;
import com.pelveren.lercenker.main.contract.FileManagerContainer;
import com.pelveren.lercenker.main.livedata.FileMessageLiveData;
import com.pelveren.lercenker.main.model.FileModel;
import com.pelveren.lercenker.model.RxLinkSDK;
import com.pelveren.open.link.LinkCode;
import com.pelveren.open.link.LinkResult;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;

public class FileManagerContainerPresenter extends AbsPresenter<FileManagerContainer.View> implements FileManagerContainer.Presenter {

    /**
     * 设备支持多存储
     */
    private boolean mMultipleStorageSupported = false;
    /**
     * 可动态选择分区
     */
    private boolean mCanSelectStorage = false;
    /**
     * 当前存储区域，0：内存，1：内存卡
     */
    private int mStorageType = LinkCode.StorageType.LINK_STORAGE_INTERNAL;
    /**
     * 外置存储状态
     */
    private int mExternalStorageState = LinkCode.StorageState.LINK_CARD_REMOVED;
    /**
     * eMMC 格式化功能：true：支持，false：不支持
     */
    private boolean mEMMCFormatFunction = false;

    /**
     * Set at the start of a batch delete and cleared by any failed result, so it holds the outcome
     * of the whole batch.
     */
    private boolean isNextSuccess;

    public FileManagerContainerPresenter(FileManagerContainer.View view) {
        super(view);
    }

    //检查是否支持eMMC存储区域格式化 - 结果放在回调参数里 获取 默认不支持
    private Observable<LinkResult<Integer>> checkInternalStorageFormatSupportState() {
        // Only a result with no error updates mEMMCFormatFunction, and only a data value of 1 sets
        // it to true. On an error result the flag keeps its earlier value. The result is passed
        // downstream unchanged, so the next step in initDeviceFileState runs whatever the answer
        // was.
        return RxLinkSDK.isInternalStorageFormatSupported()
                .doOnNext(result -> {
                    Logger.d("check internal storage support state result: %s", result);
                    if (!LinkSDKUtil.hasError(result)) {
                        mEMMCFormatFunction = result.getData() == 1;
                    }
                })
                .doOnError(e -> Logger.e(e, "check internal storage support state failed"));
    }

    //检查设备是否支持多存储 - 结果放在回调参数里 获取 默认不支持
    private Observable<LinkResult<Integer>> checkMultipleStorageSupportState() {
        // On an error result the view is told that multiple storage is not supported, but
        // mMultipleStorageSupported keeps its earlier value. The next flatMap in
        // initDeviceFileState reads that value to decide whether to ask about storage selection.
        return RxLinkSDK.isMultipleStorageSupported()
                .doOnNext(result -> {
                    Logger.d("check multiple storage support state result: %s", result);
                    if (LinkSDKUtil.hasError(result)) {
                        getView().notifyMultipleStorageState(false); // 不支持
                    } else {
                        mMultipleStorageSupported = result.getData() == 1; // 是否支持，获取支持或者是不支持
                        getView().notifyMultipleStorageState(mMultipleStorageSupported);
                    }
                })
                .doOnError(e -> Logger.e(e, "check multiple storage support state failed"));
    }

    //检查是否支持动态选择分区 - 结果放在回调参数里 获取 默认不支持
    private Observable<LinkResult<Integer>> checkStorageSelectSupportState() {
        // When selection is supported, mStorageType and the view are left alone here, because the
        // area is chosen later in initDeviceFileState. When it is not supported, the type is
        // forced back to internal so the view does not show an area the device cannot switch to.
        return RxLinkSDK.isStorageSelectSupported()
                .doOnNext(result -> {
                    Logger.d("check storage select support state result: %s", result);
                    if (!LinkSDKUtil.hasError(result)) {
                        mCanSelectStorage = result.getData() == 1;
                        if (!mCanSelectStorage) { //如果为false： 就是不支持可动态选择分区的
                            mStorageType = LinkCode.StorageType.LINK_STORAGE_INTERNAL; //不支持的情况， 选就是只能选0
                            getView().notifyStorageChanged(mStorageType);
                        }
                    }
                })
                .doOnError(e -> Logger.e(e, "check storage select support state failed"));
    }

    //获取设备文件目录列表并更新目录标签
    private Observable<LinkResult<List<Integer>>> getDirListFromDevice() {
        // Success ends in Observable.empty(), so nothing is emitted downstream and the chain just
        // completes. The tabs are updated before notifyInitFinished so the view has its tabs when
        // it hears that setup is done. An error result and an empty or null list both become
        // errors, and in those cases notifyInitFinished is not called.
        return RxLinkSDK.getFileDir()
                .flatMap(result -> {
                    Logger.d("get file dir result: %s", result);
                    if (LinkSDKUtil.hasError(result)) {
                        return LinkSDKUtil.throwError(result);
                    }

                    List<Integer> supportedDirs = result.getData();
                    if (supportedDirs == null || supportedDirs.isEmpty()) {
                        return LinkSDKUtil.throwError(result, "request success, but data is null");
                    }

                    getView().updateDirTabs(supportedDirs);
                    getView().notifyInitFinished();

                    return Observable.empty();
                });
    }

    //检查查询当前外置存储状态
    private Observable<LinkResult<Integer>> getExternalStorageState() {
        return RxLinkSDK.getExternalStorageState()
                .doOnNext(result -> {
                    Logger.d("get external storage state result: %s", result);
                    if (!LinkSDKUtil.hasError(result)) {
                        // When the result has an error, mExternalStorageState keeps its earlier
                        // value, which is LINK_CARD_REMOVED at first. The select-state check below
                        // still runs on that cached value, so a failed query leaves selection
                        // disabled unless an earlier query succeeded.
                        mExternalStorageState = result.getData();
                    }
                    //外置存储状态正常并且支持动态选择分区时才允许选择存储区域
                    if (mCanSelectStorage && isExternalStorageStateOK(mExternalStorageState)) {
                        getView().notifyStorageSelectStateChanged(true);
                    } else {
                        getView().notifyStorageSelectStateChanged(false);
                    }
                })
                .doOnError(e -> Logger.e(e, "get external storage state failed"));
    }

    //外置存储状态为 0、2、3、4 中的其中一个时视为正常
    private boolean isExternalStorageStateOK(int externalStorageState) {
        // Any state not listed, including the starting LINK_CARD_REMOVED, counts as not usable.
        return externalStorageState == LinkCode.StorageState.LINK_CARD_OK ||
                externalStorageState == LinkCode.StorageState.LINK_CARD_FULL ||
                externalStorageState == LinkCode.StorageState.LINK_CARD_READ_ONLY ||
                externalStorageState == LinkCode.StorageState.LINK_CARD_LOCKED;
    }

    //内置存储： 0   外置存储器： 1
    //设置区域： 动态选择分区 设置当前回放区域
    private Observable<LinkResult<Integer>> storageSelect(int type) {
        // mStorageType and the view change only after the device accepts the switch. doOnError
        // tells the view the last confirmed mStorageType again, so its selection goes back to the
        // area that is really active.
        return RxLinkSDK.storageSelect(type)
                .doOnNext(result -> {
                    Logger.d("storage change to [%d] result: %s", type, result);
                    if (LinkSDKUtil.hasError(result)) {
                        getView().showToast(R.string.file_list_get_device_files_error);
                        LinkSDKUtil.throwException(result);
                    }
                    mStorageType = type;
                    getView().notifyStorageChanged(mStorageType);
                })
                .doOnError(e -> {
                    Logger.e(e, "storage change to [%d] failed", type);
                    getView().notifyStorageChanged(mStorageType);
                });
    }

    @Override
    public void addCopyData(Context context, List<FileBusinessEntity> infos) {
        getExternalStorageState()
                .as(bindLifecycle())
                .subscribe(result -> {
                    Logger.d("add copy data storage state result: %s", result);
                    if (LinkSDKUtil.hasError(result)) {
                        getView().showToast(R.string.tip_tf_card_error);
                        return;
                    }

                    // Only LINK_CARD_OK opens the copy dialog. FULL, READ_ONLY and LOCKED count as
                    // usable elsewhere in this class, but here they fall to
                    // notifyExternalStorageState. Each CopyFileInfo is built from the file's name
                    // and extra value.
                    if (result.getData() == LinkCode.StorageState.LINK_CARD_OK) {
                        List<CopyFileInfo> copyFileInfos = new ArrayList<>();
                        for (FileBusinessEntity info : infos) {
                            copyFileInfos.add(new CopyFileInfo(info.getName(), info.getExtra(), 0));
                        }
                        // 显示复制对话框
                        getView().showCopyDialog(copyFileInfos);
                    } else {
                        getView().notifyExternalStorageState(result.getData());
                    }
                }, e -> getView().showToast(R.string.tip_tf_card_error));
    }

    @Override
    public void addDownloadTask(List<FileBusinessEntity> infos) {
        List<DownloadTask> downloadTaskList = FileModel.getInstance().getDownloadTaskList(infos);
        // 显示下载对话框
        getView().showDownloadDialog(downloadTaskList);
    }

    @Override
    public void deleteFile(Context context, int fileType, int dataSource, List<FileBusinessEntity> infos) {
        // Data sources 0 and 1 are local files and 2 is the device. Other sources do nothing.
        switch (dataSource) {
            case 0:
            case 1:
                // Local deletion runs on the calling thread, so the loading state is turned on and
                // off around a call that blocks.
                getView().notifyLoadingStateChanged(true);
                FileModel.getInstance().deleteLocalFile(context, fileType, infos);
                getView().notifyLoadingStateChanged(false);
                break;
            case 2:
                List<Observable<? extends LinkResult>> deleteFileObservableList = new ArrayList<>();
                for (FileBusinessEntity info : infos) {
                    // One delete request is built per file, keyed by the file's extra value. The
                    // requests are only built here; concat subscribes to them in turn.
                    deleteFileObservableList.add(RxLinkSDK.deleteFile(info.getExtra()));
                }

                // concat deletes one file at a time in list order, and an error stops the rest.
                // With an empty list it completes at once and reports success.
                Observable.concat(deleteFileObservableList)
                        .doOnSubscribe(disposable -> {
                            // The flag is reset on each subscription so an earlier batch's failure
                            // does not carry over. For example, with three files where the second
                            // result has an error, the flag becomes false at that point and stays
                            // false. Completion then reports false even though the third delete
                            // still ran.
                            isNextSuccess = true;
                            getView().notifyLoadingStateChanged(true);
                        })
                        .doOnNext(result -> isNextSuccess = isNextSuccess && !LinkSDKUtil.hasError(result))
                        .doFinally(() -> {
                            getView().notifyLoadingStateChanged(false);
                        })
                        .as(bindLifecycle())
                        .subscribe(
                                result -> {
                                },
                                e -> getView().onDeleteResult(false),
                                () -> getView().onDeleteResult(isNextSuccess));
                break;
            default:
                break;
        }
    }

    //初始化设备文件状态
    @SuppressLint("CheckResult")
    public void initDeviceFileState() {
        // The flatMap steps run in order, and each one needs the fields set by the step before it.
        // The checks return the same result type, so the chain carries on from step to step. If
        // the work mode switch, the area selection or the directory request fails, the rest of the
        // chain is skipped and doFinally hides the loading dialog.
        RxLinkSDK.setWorkMode(LinkCode.WorkMode.LINK_WORKMODE_PLAYBACK)   //切换到回放模式
                .doOnSubscribe(disposable -> getView().notifyLoadingStateChanged(true)) //显示加载对话框
                .flatMap(result -> {
                    Logger.d("change work mode to playback result: %s", result);
                    if (LinkSDKUtil.hasError(result)) {
                        getView().showToast(R.string.file_list_get_device_files_error);
                        return LinkSDKUtil.throwError(result);
                    }
                    return checkMultipleStorageSupportState(); //检查设备是否支持多存储
                })
                .flatMap(result -> mMultipleStorageSupported ? checkStorageSelectSupportState() : Observable.just(result))
                .flatMap(result -> checkInternalStorageFormatSupportState())
                .flatMap(result -> getExternalStorageState())
                .flatMap(result -> {
                    if (!mMultipleStorageSupported) {
                        // The 0 carries no meaning; it only emits one item so the next flatMap
                        // runs and fetches the directory list.
                        return Observable.just(0);
                    }

                    // 不支持动态选择分区的情况，不切换存储区域
                    if (!mCanSelectStorage) {
                        return Observable.just(0);
                    }

                    // 支持动态选择分区的情况，内存卡状态正常时切换到内存卡，否则切换到内置存储
                    if (isExternalStorageStateOK(mExternalStorageState)) {
                        return storageSelect(LinkCode.StorageType.LINK_STORAGE_EXTERNAL);
                    } else {
                        return storageSelect(LinkCode.StorageType.LINK_STORAGE_INTERNAL);
                    }
                })
                .flatMap(result -> getDirListFromDevice())
                .doFinally(() -> getView().notifyLoadingStateChanged(false))//隐藏加载对话框
                .as(bindLifecycle())
                .subscribe();
    }

    @Override
    public void loadDirs(int dataSource) {
        switch (dataSource) {
            case 0:
            case 1:
                // Sources 0 and 1 read their directory list from FileUtil on the calling thread.
                // Source 2 runs the whole device setup chain, which ends by sending the device's
                // directory tabs to the view.
                getView().updateDirTabs(FileUtil.getDirList(dataSource));
                break;
            case 2:
                initDeviceFileState();
                break;
            default:
                break;
        }
    }


    /**
     * 切换设备的存储区域
     *
     * @param diskPosition the disk position
     */
    //内置存储： 0   外置存储器： 1
    public void setDiskChange(int diskPosition) {
        if (diskPosition == LinkCode.StorageType.LINK_STORAGE_EXTERNAL) {
            // Switching to the external area first asks for the card state. If the card is not
            // usable, the view gets the card error toast and also the disk change failure toast
            // from the error handler. No switch is attempted in that case.
            getExternalStorageState() // 查询外置存储状态
                    .flatMap(result -> {
                        if (LinkSDKUtil.hasError(result)) {  // 如果返回错误值则 抛出错误
                            return LinkSDKUtil.throwError(result);
                        }

                        // 通知外置存储状态
                        getView().notifyExternalStorageState(result.getData());
                        // 外置存储状态是否正常
                        if (!isExternalStorageStateOK(result.getData())) {
                            getView().showToast(R.string.tip_tf_card_error);
                            return LinkSDKUtil.throwError(result);
                        }
                        //设置区域： 动态选择分区 设置当前回放区域
                        return storageSelect(diskPosition);
                    })
                    .as(bindLifecycle())
                    .subscribe(result -> {
                    }, e -> getView().showToast(R.string.file_head_menu_disk_change_failed), () -> {
                        // The shared FileUtil.mCurrentMemoryCardType changes only when the chain
                        // completes, so any failed step leaves it at the area it held before.
                        FileUtil.mCurrentMemoryCardType = diskPosition;
                        getView().diskChangeResult();
                    });
        } else {
            //设置区域： 动态选择分区 设置当前回放区域
            storageSelect(diskPosition)
                    .as(bindLifecycle())
                    .subscribe(result -> {
                    }, e -> getView().showToast(R.string.file_head_menu_disk_change_failed), () -> {
                        FileUtil.mCurrentMemoryCardType = diskPosition;
                        getView().diskChangeResult();
                    });
        }
    }

    public void observeFileState(LifecycleOwner lifecycleOwner) {
        // LiveData delivers messages only while lifecycleOwner is at least started, and it drops
        // this observer when the owner is destroyed.
        FileMessageLiveData.getInstance().get().observe(lifecycleOwner, new Observer<FileMessage>() {
            @Override
            public void onChanged(FileMessage fileMessage) {
                getView().onReceiveMessage(fileMessage);
            }
        });
    }

    public void removeFileStateObserver(LifecycleOwner lifecycleOwner) {
        // removeObservers drops every observer tied to this owner on the shared
        // FileMessageLiveData. That includes observers added by another presenter using the same
        // owner.
        FileMessageLiveData.getInstance().get().removeObservers(lifecycleOwner);
    }


}
