/*
 * Shows one data source's files of one type in a two-column grid, loads them through
 * FileManagerPresenter, and exchanges FileMessage events with other screens over the
 * FileMessageLiveData singleton. onCreate reads the source and type from the arguments, and
 * onCreateView builds the grid, adapter and result launchers. The lifecycle then drives loading:
 * local sources reload on every onStart, while the device source loads only on the first onResume.
 * The presenter's file state observer is attached in onStart and removed in onStop. Tapping a
 * photo or video opens a viewer, and its delete or download result is applied back to the adapter.
 */
package com.pelveren.lercenker.main.view;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelveren.lercenker.R;
import com.pelveren.lercenker.adapter.FileListAdapter;
import com.pelveren.lercenker.base.BaseMVPFragment;
import com.pelveren.lercenker.common.dialog.LoadingDialog;
import com.pelveren.lercenker.common.entity.FileBusinessEntity;
import com.pelveren.lercenker.common.entity.FileDetail;
import com.pelveren.lercenker.common.entity.FileMessage;
import com.pelveren.lercenker.common.entity.PhotoBrowseInput;
import com.pelveren.lercenker.common.entity.VideoPlaybackInput;
import com.pelveren.lercenker.common.util.FileUtil;
import com.pelveren.lercenker.common.view.CustomRecyclerView;
import com.pelveren.lercenker.main.contract.FileManager;
import com.pelveren.lercenker.main.contract.PhotoBrowseResultContract;
import com.pelveren.lercenker.main.contract.VideoPlaybackResultContract;
import com.pelveren.lercenker.main.livedata.FileMessageLiveData;
import com.pelveren.lercenker.main.presenter.FileManagerPresenter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileManagerFragment extends BaseMVPFragment<FileManager.View, FileManagerPresenter> implements FileManager.View,
        SwipeRefreshLayout.OnRefreshListener, FileListAdapter.OnItemClickListener, FileListAdapter.OnAdapterSelectAllListener {

    /**
     * Bundle keys read back in onCreate; fragment arguments are restored when the fragment is
     * recreated, so source and type survive that.
     */
    private static final String ARG_FILE_TYPE = "file_type";
    private static final String ARG_DATA_SOURCE = "data_source";
    private View mContentView;
    private SwipeRefreshLayout mSwipeLayout;
    private CustomRecyclerView customRecyclerView;
    private FileListAdapter mFileListAdapter;

    // 数据源: 0、1 为本地文件, 2 为设备端文件
    private int mDataSource;
    /**
     * Passed to the presenter's loads, and used with mDataSource to filter incoming FileMessage
     * events.
     */
    private int mFileType;
    /**
     * Limits the device load in onResume to once per fragment instance, so coming back from a
     * viewer does not fetch again.
     */
    private boolean isFirst = true;
    private ActivityResultLauncher<PhotoBrowseInput> mPhotoBrowseLauncher;
    private ActivityResultLauncher<VideoPlaybackInput> mVideoPlayLauncher;

    /**
     * Package-private factory that stores source and type as arguments; a fragment created without
     * them keeps both at 0 after onCreate.
     */
    static FileManagerFragment newInstance(int dataSource, int fileType) {
        FileManagerFragment fragment = new FileManagerFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_DATA_SOURCE, dataSource);
        bundle.putInt(ARG_FILE_TYPE, fileType);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mDataSource = getArguments().getInt(ARG_DATA_SOURCE);
            mFileType = getArguments().getInt(ARG_FILE_TYPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.fragment_file_manager, container, false);
        initView();
        setData();
        // Launchers are registered while the fragment is still only created, which
        // registerForActivityResult requires; goPhotoBrowse and goVideoPlayback rely on them being
        // set.
        registerForActivityResult();
        return mContentView;
    }

    private void initView() {
        mSwipeLayout = mContentView.findViewById(R.id.swiper_refresh_layout);
        mSwipeLayout.setOnRefreshListener(this);
        customRecyclerView = mContentView.findViewById(R.id.recycler_file_list);
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2);
        // Data items take one of the two columns and every other view type spans both, so a
        // non-data row sits alone above thumbnails laid out two per row; positions at or past the
        // item count also get full width.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (position < mFileListAdapter.getItemCount()) {
                    //在Item的类型为1的情况下，占用1列
                    if (mFileListAdapter.getItemViewType(position) == FileBusinessEntity.DisplayType.DATA) {
                        return 1;
                    } else {
                        //其它类型的Item占用2列
                        return 2;
                    }
                }
                return 2;
            }
        });
        customRecyclerView.setLayoutManager(layoutManager);
    }

    private void setData() {
        mFileListAdapter = new FileListAdapter(getContext());
        customRecyclerView.setAdapter(mFileListAdapter);
    }

    @NonNull
    @Override
    protected FileManagerPresenter createPresenter() {
        return new FileManagerPresenter(this);
    }

    @Override
    public void notifyLoadingStateChanged(boolean loading) {
        if (loading) {
            LoadingDialog.getInstance().show();
        } else {
            LoadingDialog.getInstance().cancel();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with removeFileStateObserver in onStop, so state events are observed only while
        // started; local files are then reloaded on every start, picking up changes made while
        // stopped.
        mPresenter.observeFileState(requireActivity());
        if (mDataSource == FileBusinessEntity.DataSource.LOCAL_NORMAL || mDataSource == FileBusinessEntity.DataSource.LOCAL_PROCESSED) {
            loadFile();
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        if (isFirst) {
            // Device files are fetched only here, on the first resume; later loads come from
            // onRefresh or from reload messages.
            if (mDataSource == FileBusinessEntity.DataSource.DEVICE) {
                loadFile();
            }
            isFirst = false;
        }
    }

    private void loadFile() {
        // Both local sources share loadLocalFile; any other source value loads nothing.
        switch (mDataSource) {
            case FileBusinessEntity.DataSource.DEVICE:
                mPresenter.loadFiles(mFileType);
                break;
            case FileBusinessEntity.DataSource.LOCAL_PROCESSED:
            case FileBusinessEntity.DataSource.LOCAL_NORMAL:
                mPresenter.loadLocalFile(mFileType);
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        mPresenter.removeFileStateObserver(requireActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void updateFileList(List<FileBusinessEntity> data) {
        // A null list is ignored and the current items stay on screen.
        if (data == null) {
            return;
        }
        mFileListAdapter.setData(data);
        mFileListAdapter.setOnItemClickListener(this);
        mFileListAdapter.setOnAdapterSelectStatusListener(this);
        mFileListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onRefresh() {
        // The swipe spinner is hidden at once instead of tracking the load; only the device source
        // releases the device file list cache before loading again.
        mSwipeLayout.setRefreshing(false);
        if (mDataSource == FileBusinessEntity.DataSource.DEVICE) {
            FileUtil.releaseDeviceFileListCache();
        }
        loadFile();
    }

    @Override
    public void onItemClick(int position, FileBusinessEntity file) {
        String fileName = file.getName();
        // Suffixes match only all-upper or all-lower case, so a name like clip.Mp4 opens nothing;
        // an empty name is ignored.
        if (TextUtils.isEmpty(fileName)) {
            return;
        }
        if (fileName.endsWith("JPG") || fileName.endsWith("jpg")) {
            goPhotoBrowse(position);
        } else if (fileName.endsWith("MOV") || fileName.endsWith("mov") || fileName.endsWith("MP4") || fileName.endsWith("mp4")
                || fileName.endsWith("AVI") || fileName.endsWith("avi") || fileName.endsWith("TS") || fileName.endsWith("ts")) {
            goVideoPlayback(position, file);
        }
    }

    @Override
    public void updateAdapter(FileMessage message) {
        // Messages for a different source or file type are dropped, so several of these fragments
        // can share the one message channel.
        if (mDataSource != message.getDataSource() || mFileType != message.getFileType()) {
            return;
        }
        int messageType = message.getMessageType();
        switch (messageType) {
            case 1:
            case 2:
            case 11:
                // 通知已选中的条目列表
                FileMessage fileMessage = new FileMessage(mFileType, mDataSource, 6, mFileListAdapter.getMarkedItemList());
                FileMessageLiveData.getInstance().sendMessage(fileMessage);
                break;
            case 3:
                // 切换编辑模式
                FileMessage sendMessage;
                // With exactly one item, the request is overridden: edit mode is forced off,
                // swiping stays enabled and the type 9 reply carries true. Otherwise the requested
                // mode is applied, swipe refresh is disabled while editing, and the reply carries
                // false.
                if (mFileListAdapter.getItemCount() != 1) {
                    sendMessage = new FileMessage(mFileType, mDataSource, 9, false);
                    mSwipeLayout.setEnabled(!message.isValue());
                    mFileListAdapter.setMode(message.isValue());
                } else {
                    sendMessage = new FileMessage(mFileType, mDataSource, 9, true);
                    mSwipeLayout.setEnabled(true);
                    mFileListAdapter.setMode(false);
                }
                FileMessageLiveData.getInstance().sendMessage(sendMessage);
                break;
            case 4:
                // Checks or unchecks every item according to the message value.
                mFileListAdapter.setItemAllChecked(message.isValue());
                break;
            case 7:
                // Only a confirmed deletion of local files gathers the marked items' paths for
                // scannerMediaFile, and this happens before deleteCheckedData is called; device
                // deletions skip the media scan.
                if (message.isValue()) {
                    // 如果是本地文件的删除，还要删除系统相册中的文件，刷新系统相册
                    if (mDataSource != FileBusinessEntity.DataSource.DEVICE) {
                        List<FileBusinessEntity> markedItemList = mFileListAdapter.getMarkedItemList();
                        int length = markedItemList.size();
                        Object[] deletePaths = new Object[length];
                        for (int i = 0; i < length; i++) {
                            deletePaths[i] = markedItemList.get(i).getFPath();
                        }
                        FileUtil.scannerMediaFile(getContext(), deletePaths);
                    }
                }
                // The adapter gets the outcome either way, and a type 8 message then reports
                // completion; a false value also triggers a full reload afterwards.
                mFileListAdapter.deleteCheckedData(message.isValue());
                FileMessage doneMessage = new FileMessage(mFileType, mDataSource, 8);
                FileMessageLiveData.getInstance().sendMessage(doneMessage);
                if (!message.isValue()) {
                    completeReloadFile(message);
                }
                break;
            case 14:
                // 重置当前存储卡类型后重新加载
                FileUtil.mCurrentMemoryCardType = -1;
                completeReloadFile(message);
                break;
            case 12:
                completeReloadFile(message);
                break;
            default:
                break;
        }
    }

    private void completeReloadFile(FileMessage fileMessage) {
        // Releases the device cache whatever the source, and empties and redraws the list before
        // loadFile, so stale items are not shown while the new list loads.
        FileUtil.releaseDeviceFileListCache();
        mFileListAdapter.setData(new ArrayList<>());
        mFileListAdapter.notifyDataSetChanged();
        loadFile();
    }

    private void goPhotoBrowse(int position) {
        if (mFileListAdapter.getData().isEmpty()) {
            return;
        }
        // Builds a list parallel to the adapter data, with null for non-data rows, so the clicked
        // adapter position is also the index into photoDetails; e.g. data [non-data row, a.jpg,
        // b.jpg] clicked at 2 gives [null, a, b] and the viewer opens b.
        List<FileDetail> photoDetails = new ArrayList<>();
        for (FileBusinessEntity entity : mFileListAdapter.getData()) {
            if (entity.getDisplayType() != FileBusinessEntity.DisplayType.DATA) {
                photoDetails.add(null);
                continue;
            }
            FileDetail photoDetail = getFileDetail(entity);
            photoDetails.add(photoDetail);
        }
        mPhotoBrowseLauncher.launch(new PhotoBrowseInput(position, photoDetails));
    }

    private void goVideoPlayback(int position, FileBusinessEntity file) {
        // Only the clicked file's detail is passed, together with its adapter position.
        FileDetail videoDetail = getFileDetail(file);
        mVideoPlayLauncher.launch(new VideoPlaybackInput(position, videoDetail));
    }

    private FileDetail getFileDetail(FileBusinessEntity file) {
        // Local entries always come out as local, with no remote URL and the local file path as
        // originUrl. Device entries are remote, with getExtra as the remote URL. If no copy exists
        // at getLocalFileUri, isLocal becomes false and originUrl switches to getUrl; an existing
        // copy keeps the local path as origin.
        String previewUrl = file.getThumbUrl();
        File localFile = new File(FileUtil.getLocalFileUri(file));
        String remoteUrl = null;
        boolean isRemote = false;
        boolean isLocal = true;
        String localFilePath = localFile.getPath();
        String originUrl = localFilePath;
        if (file.getDataSource() == FileBusinessEntity.DataSource.DEVICE) {
            isRemote = true;
            remoteUrl = file.getExtra();
            if (!localFile.exists()) {
                isLocal = false;
                localFilePath = localFile.getPath();
                originUrl = file.getUrl();
            }
        }
        return new FileDetail(file.getName(), isRemote, remoteUrl, isLocal, localFilePath, originUrl, previewUrl, false, file.getSize(), file.getDataSource(), file.getTime());
    }


    @Override
    public void onSelectAll(boolean isSelectAll) {
        // Forwards the adapter's select-all state to other screens as a type 5 message.
        FileMessage fileMessage = new FileMessage(mFileType, mDataSource, 5, isSelectAll);
        FileMessageLiveData.getInstance().sendMessage(fileMessage);
    }

    private void registerForActivityResult() {
        // A photo deleted in the viewer is removed at its returned position, while a download
        // redraws the whole list; a null result changes nothing.
        mPhotoBrowseLauncher = registerForActivityResult(new PhotoBrowseResultContract(), photoBrowseOutput -> {
            if (photoBrowseOutput != null) {
                if (photoBrowseOutput.isDeleteEvent()) {
                    mFileListAdapter.notifyDataDeleted(photoBrowseOutput.getPosition());
                } else if (photoBrowseOutput.isDownloadEvent()) {
                    mFileListAdapter.notifyDataSetChanged();
                }
            }
        });
        // For video, only the returned position is redrawn after a download.
        mVideoPlayLauncher = registerForActivityResult(new VideoPlaybackResultContract(), videoPlaybackOutput -> {
            if (videoPlaybackOutput != null) {
                if (videoPlaybackOutput.isDeleteEvent()) {
                    mFileListAdapter.notifyDataDeleted(videoPlaybackOutput.getPosition());
                } else if (videoPlaybackOutput.isDownloadEvent()) {
                    mFileListAdapter.notifyItemChanged(videoPlaybackOutput.getPosition());
                }
            }
        });
    }

}
