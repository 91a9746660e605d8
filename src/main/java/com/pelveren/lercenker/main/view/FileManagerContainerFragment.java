/*
 * Hosts a tabbed pager of file-list pages for one data source, with a header (title, edit
 * checkbox, storage menu) and a footer of bulk actions that appears in edit mode. It talks to the
 * child pages mostly through FileMessageLiveData messages stamped with the selected tab's file
 * type and this data source, and it ignores incoming messages that do not match both. In
 * onCreateView the views are bound, the static card type is reset, and an adapter is attached
 * before the presenter is asked to load directories. The presenter then calls updateDirTabs to
 * build pages and tabs and notifyInitFinished to refresh them. The footer buttons only record an
 * action and broadcast a request; the pages' reply with the selected files then runs a delete,
 * download or copy through the presenter. FileUtil.mCurrentMemoryCardType is static state shared
 * with other code: notifyStorageChanged writes it, and the subtitle, delete and copy visibility
 * checks read it.
 */
package com.pelveren.lercenker.main.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager2.widget.ViewPager2;

import com.pelveren.android.androidfit.XFileUtil;
import com.pelveren.android.base.logger.Logger;
import com.pelveren.lercenker.R;
import com.pelveren.lercenker.adapter.ViewPager2FragmentStateAdapter;
import com.pelveren.lercenker.base.BaseDeviceNotificationFragment;
import com.pelveren.lercenker.common.dialog.ConfirmDialog;
import com.pelveren.lercenker.common.dialog.CopyDialog;
import com.pelveren.lercenker.common.dialog.DownloadDialog;
import com.pelveren.lercenker.common.dialog.LoadingDialog;
import com.pelveren.lercenker.common.entity.CopyFileInfo;
import com.pelveren.lercenker.common.entity.DownloadTask;
import com.pelveren.lercenker.common.entity.FileBusinessEntity;
import com.pelveren.lercenker.common.entity.FileMessage;
import com.pelveren.lercenker.common.util.FileUtil;
import com.pelveren.lercenker.common.view.AntiShakeClickListener;
import com.pelveren.lercenker.main.contract.FileManagerContainer;
import com.pelveren.lercenker.main.livedata.FileMessageLiveData;
import com.pelveren.lercenker.main.presenter.FileManagerContainerPresenter;
import com.pelveren.open.link.LinkCode;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.hjq.toast.ToastUtils;

/**
 * Implements the contract's View so the presenter can push results back, and listens to tab
 * selection so that mFileType always follows the selected tab's tag.
 */
public class FileManagerContainerFragment extends BaseDeviceNotificationFragment<FileManagerContainer.View, FileManagerContainerPresenter>
        implements FileManagerContainer.View, TabLayout.OnTabSelectedListener {

    /**
     * Bundle key written by newInstance and read back in onCreate.
     */
    private static final String ARG_DATA_SOURCE = "data_source";
    /**
     * One page per directory type, in tab order. updateDirTabs rebuilds it, setData passes this
     * same list to the adapter, and onDestroy clears it and drops the reference.
     */
    private List<FileManagerFragment> mFileManagerFragmentList = new ArrayList<>();
    private ViewPager2FragmentStateAdapter mViewPager2FragmentStateAdapter;
    private ImageView mIvFileHeaderCrop;
    private ImageView mIvFileHeaderBack;
    private ImageView mIvFileHeaderDualMemoryMenu;
    private CheckBox mCbFileHeaderEdit;
    private ViewPager2 mViewPager2;
    private TabLayout mTlFileTabs;
    private RelativeLayout mRlFileFooterDownload;
    private RelativeLayout mRlFileFooterDelete;
    private RelativeLayout mRlFileFooterCopy;
    private TextView mTvFileHeaderTitle;
    private TextView mTvFileHeaderDualMemoryType;
    private PopupWindow mDevicePopWindow;
    private OnEditStatusListener mEditStatusListener;
    /**
     * Toggled by the select-all button, overwritten by type 5 messages, and reset to false
     * whenever a type 9 message changes the edit layout.
     */
    private boolean mSelectAllState = false;
    /**
     * Tag of the selected tab, or -1 when no tagged tab is selected. It is stamped on outgoing
     * messages and used to filter incoming ones.
     */
    private int mFileType;
    /**
     * Last footer action (2 delete, 11 copy, 1 download), kept so the later type 6 reply knows
     * which action to run. While it is still 0, a type 6 reply does nothing.
     */
    private int mClickType;
    /**
     * Zero unless set from the fragment arguments in onCreate.
     */
    private int mDataSource;
    private View mContentView;
    private LinearLayout mLlFileFooter;
    private ConfirmDialog mConfirmDialog;
    /**
     * Set by notifyMultipleStorageState. Together with mDeviceDataSource it gates the storage
     * subtitle and the copy button.
     */
    private boolean mDualMemoryFunction = false;
    /**
     * Set by notifyStorageSelectStateChanged. Both this and mDualMemoryFunction must be true for
     * showTitle to swap the edit checkbox for the storage menu.
     */
    private boolean mDiskChangeFunction = false;
    private boolean mEMMCFormatFunction = false;
    /**
     * True only when the data source is DEVICE, as computed in onCreate.
     */
    private boolean mDeviceDataSource = false;
    /**
     * Created on first use and reused for every later download batch.
     */
    private DownloadDialog mDownloadDialog;
    /**
     * Replaced by a new dialog on each showCopyDialog call and released in onDestroy.
     */
    private CopyDialog mCopyDialog;

    /**
     * A single listener serves the header, footer and popup views, dispatching on view id.
     */
    private final AntiShakeClickListener onBtnClickListener = new AntiShakeClickListener() {
        @SuppressLint("NonConstantResourceId")
        @Override
        protected void onSingleClick(View v) {
            switch (v.getId()) {
                case R.id.iv_file_header_back:
                    requireActivity().onBackPressed();
                    break;
                case R.id.iv_file_header_crop:
                    if (getActivity() != null && getActivity() instanceof HomeActivity) {
                        ((HomeActivity) getActivity()).changeFragment("ProcessedFragment");
                    }
                    break;
                case R.id.rl_file_footer_all:
                    FileMessage fileMessage;
                    // Each press flips the local state and sends type 4 with the new value. The
                    // first press sends true, the second sends false.
                    if (!mSelectAllState) {
                        fileMessage = new FileMessage(mFileType, mDataSource, 4, true);
                        mSelectAllState = true;
                    } else {
                        fileMessage = new FileMessage(mFileType, mDataSource, 4, false);
                        mSelectAllState = false;
                    }
                    FileMessageLiveData.getInstance().sendMessage(fileMessage);
                    break;
                case R.id.rl_file_footer_delete:
                    // Footer actions do not act directly. They record mClickType and ask the pages
                    // for their selection, and the work happens when the type 6 reply reaches
                    // onReceiveMessage.
                    mClickType = 2;
                    fileMessage = new FileMessage(mFileType, mDataSource, mClickType);
                    FileMessageLiveData.getInstance().sendMessage(fileMessage);
                    break;
                case R.id.rl_file_footer_copy:
                    mClickType = 11;
                    fileMessage = new FileMessage(mFileType, mDataSource, mClickType);
                    FileMessageLiveData.getInstance().sendMessage(fileMessage);
                    break;
                case R.id.rl_file_footer_download:
                    mClickType = 1;
                    fileMessage = new FileMessage(mFileType, mDataSource, mClickType);
                    FileMessageLiveData.getInstance().sendMessage(fileMessage);
                    break;
                case R.id.iv_file_header_dual_memory_menu:
                    // The popup is anchored below the menu icon, shifted 20 pixels left and 20
                    // down.
                    mDevicePopWindow.showAsDropDown(mIvFileHeaderDualMemoryMenu, -20, 20);
                    break;
                case R.id.tv_dual_memory_emmc:
                    // Storage switching is ignored during edit mode, and the popup stays open.
                    if (mCbFileHeaderEdit.isChecked()) return;
                    // Choosing the card that is already current only closes the popup. Otherwise
                    // the presenter is asked to switch, and its answer comes back through
                    // diskChangeResult.
                    if (FileUtil.mCurrentMemoryCardType == 0) {
                        mDevicePopWindow.dismiss();
                        return;
                    }
                    mPresenter.setDiskChange(0);
                    mDevicePopWindow.dismiss();
                    break;
                case R.id.tv_dual_memory_tf:
                    if (mCbFileHeaderEdit.isChecked()) return;
                    if (FileUtil.mCurrentMemoryCardType == 1) {
                        mDevicePopWindow.dismiss();
                        return;
                    }
                    // Same flow as the eMMC item, but requesting card type 1.
                    mPresenter.setDiskChange(1);
                    mDevicePopWindow.dismiss();
                    break;
                case R.id.tv_dual_memory_choose_edit:
                    // performClick toggles the hidden checkbox, so onEditBtnCheckedChangeListener
                    // fires just as it would for a direct tap.
                    mCbFileHeaderEdit.performClick();
                    mDevicePopWindow.dismiss();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * When edit mode turns on, the subtitle, delete and copy visibility are refreshed first, and
     * then type 3 carries the new checked state to the pages. Unchecking also sends type 3, with
     * false. The layout change itself waits for the pages' type 9 reply.
     */
    private final CompoundButton.OnCheckedChangeListener onEditBtnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                checkRlFooterFunction();
            }
            FileMessage fileMessage = new FileMessage(mFileType, mDataSource, 3, isChecked);
            FileMessageLiveData.getInstance().sendMessage(fileMessage);
        }
    };

    /**
     * Sends type 8 on every dismissal, whether or not the download succeeded.
     */
    private DownloadDialog.OnDownloadDialogDismissListener onDownloadDialogDismissListener = new DownloadDialog.OnDownloadDialogDismissListener() {
        @Override
        public void onDismiss(boolean isSuccess) {
            FileMessage fileMessage = new FileMessage(mFileType, mDataSource, 8);
            FileMessageLiveData.getInstance().sendMessage(fileMessage);
        }
    };

    /**
     * Copy is offered only for the device source with dual memory on card type 0. For example,
     * card type 1, or -1 after a reset, hides it.
     */
    private void checkFooterCopyBtn() {
        if (mDeviceDataSource && mDualMemoryFunction) {
            if (FileUtil.mCurrentMemoryCardType == 0) {
                mRlFileFooterCopy.setVisibility(View.VISIBLE);
            } else {
                mRlFileFooterCopy.setVisibility(View.GONE);
            }
        } else {
            mRlFileFooterCopy.setVisibility(View.GONE);
        }
    }

    /**
     * Delete is hidden on the EFILE tab, and on other tabs when card type is 0 and
     * mEMMCFormatFunction is set. For example, a VIDEO tab on card type 1 shows it.
     */
    private void checkFooterDeleteBtn() {
        if (mFileType != FileBusinessEntity.FileType.EFILE) {
            if (FileUtil.mCurrentMemoryCardType == 0 && mEMMCFormatFunction) {
                mRlFileFooterDelete.setVisibility(View.GONE);
                return;
            }
            mRlFileFooterDelete.setVisibility(View.VISIBLE);
            return;
        }
        mRlFileFooterDelete.setVisibility(View.GONE);
    }

    /**
     * Runs the three visibility checks in sequence; each one reads only shared state, so their
     * order does not matter.
     */
    private void checkRlFooterFunction() {
        showSubTileByCardType();
        checkFooterDeleteBtn();
        checkFooterCopyBtn();
    }

    /**
     * Reads the Integer tag set in updateDirTabs. getSelectedTabPosition is -1 when no tab is
     * selected, which gives a null tab; untitled tabs carry no tag. Both cases log and return -1.
     */
    private int getFileTabsTag() {
        TabLayout.Tab tab = mTlFileTabs.getTabAt(mTlFileTabs.getSelectedTabPosition());
        if (null != tab && null != tab.getTag()) {
            // The tag was stored as an Integer, so this cast unboxes it.
            return (int) tab.getTag();
        }
        Logger.e("get null tab view or tag");
        return -1;
    }

    /**
     * Runs on every view creation, so the subtitle and the copy button stay hidden until
     * notifyStorageChanged reports a real card type.
     */
    private void initData() {
        FileUtil.mCurrentMemoryCardType = -1;
    }

    private void initView() {
        // Created once and reused for every delete confirmation, with its message and listener
        // reset each time.
        mConfirmDialog = new ConfirmDialog(requireContext());
        mIvFileHeaderCrop = mContentView.findViewById(R.id.iv_file_header_crop);
        mIvFileHeaderBack = mContentView.findViewById(R.id.iv_file_header_back);
        mTvFileHeaderTitle = mContentView.findViewById(R.id.tv_file_header_title);
        mCbFileHeaderEdit = mContentView.findViewById(R.id.cb_file_header_edit);
        mTvFileHeaderDualMemoryType = mContentView.findViewById(R.id.tv_file_header_dual_memory_type);
        mIvFileHeaderDualMemoryMenu = mContentView.findViewById(R.id.iv_file_header_dual_memory_menu);

        mTlFileTabs = mContentView.findViewById(R.id.tl_file_tabs);
        // Unselected tab text is gray and the selected tab's text is white.
        mTlFileTabs.setTabTextColors(Color.GRAY, Color.WHITE);

        mViewPager2 = mContentView.findViewById(R.id.viewpager_file);
        mLlFileFooter = mContentView.findViewById(R.id.ll_file_footer);
        RelativeLayout rlFileFooterAll = mContentView.findViewById(R.id.rl_file_footer_all);
        mRlFileFooterDownload = mContentView.findViewById(R.id.rl_file_footer_download);
        mRlFileFooterDelete = mContentView.findViewById(R.id.rl_file_footer_delete);
        mRlFileFooterCopy = mContentView.findViewById(R.id.rl_file_footer_copy);

        mIvFileHeaderCrop.setOnClickListener(onBtnClickListener);
        mIvFileHeaderBack.setOnClickListener(onBtnClickListener);
        mCbFileHeaderEdit.setOnCheckedChangeListener(onEditBtnCheckedChangeListener);
        mIvFileHeaderDualMemoryMenu.setOnClickListener(onBtnClickListener);

        mTlFileTabs.addOnTabSelectedListener(this);
        rlFileFooterAll.setOnClickListener(onBtnClickListener);
        mRlFileFooterDownload.setOnClickListener(onBtnClickListener);
        mRlFileFooterDelete.setOnClickListener(onBtnClickListener);
        mRlFileFooterCopy.setOnClickListener(onBtnClickListener);

        View popView = LayoutInflater.from(getContext()).inflate(R.layout.pop_window_dual_memory_change, null);
        // The popup is created focusable and holds the storage items and an entry into edit mode,
        // all routed to onBtnClickListener.
        mDevicePopWindow = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popView.findViewById(R.id.tv_dual_memory_emmc).setOnClickListener(onBtnClickListener);
        popView.findViewById(R.id.tv_dual_memory_tf).setOnClickListener(onBtnClickListener);
        popView.findViewById(R.id.tv_dual_memory_choose_edit).setOnClickListener(onBtnClickListener);
    }

    /**
     * Stores the data source in the arguments so it is restored with the fragment; onCreate reads
     * it back.
     */
    static FileManagerContainerFragment newInstance(int dataSource) {
        FileManagerContainerFragment fragment = new FileManagerContainerFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_DATA_SOURCE, dataSource);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Type 10 is sent on every pause, for the current file type.
     */
    private void sendDefaultFileMessage() {
        FileMessage fileMessage = new FileMessage(mFileType, mDataSource, 10);
        FileMessageLiveData.getInstance().sendMessage(fileMessage);
    }

    /**
     * The adapter is attached while the page list is still empty. updateDirTabs fills the list,
     * and notifyInitFinished tells the adapter.
     */
    private void setData() {
        mViewPager2FragmentStateAdapter = new ViewPager2FragmentStateAdapter(this, mFileManagerFragmentList);
        mViewPager2.setAdapter(mViewPager2FragmentStateAdapter);
        showTitle();
    }

    /**
     * Disables each tab's view so the user cannot switch tabs during edit mode.
     */
    private void setTabEnabled(boolean enable) {
        int tabCount = mTlFileTabs.getTabCount();
        for (int i = 0; i < tabCount; i++) {
            TabLayout.Tab tab = mTlFileTabs.getTabAt(i);
            if (tab != null) {
                tab.view.setEnabled(enable);
            }
        }
    }

    /**
     * Shown only for the device source with dual memory. Card type 1 gives the TF text, and any
     * other value of 0 or more gives the eMMC text; a negative value such as -1 hides the
     * subtitle.
     */
    private void showSubTileByCardType() {
        if (mDeviceDataSource && mDualMemoryFunction) {
            String cardTypeSub;
            if (FileUtil.mCurrentMemoryCardType == 1) {
                cardTypeSub = getString(R.string.file_head_menu_dual_memory_tf_card);
            } else {
                cardTypeSub = getString(R.string.file_head_menu_dual_memory_emmc);
            }
            if (FileUtil.mCurrentMemoryCardType >= 0) {
                mTvFileHeaderDualMemoryType.setText(cardTypeSub);
                mTvFileHeaderDualMemoryType.setVisibility(View.VISIBLE);
            } else {
                mTvFileHeaderDualMemoryType.setVisibility(View.GONE);
            }
        } else {
            mTvFileHeaderDualMemoryType.setVisibility(View.GONE);
        }
    }

    /**
     * setData calls this before the presenter's flags arrive, and notifyInitFinished calls it
     * again so the dual-memory menu can appear. For DEVICE with both flags set, the menu icon
     * replaces the edit checkbox, and edit mode is then reached through the popup item.
     * LOCAL_NORMAL changes only the title.
     */
    private void showTitle() {
        switch (mDataSource) {
            case FileBusinessEntity.DataSource.LOCAL_NORMAL:
                mTvFileHeaderTitle.setText(getString(R.string.file_head_title_local_normal));
                break;
            case FileBusinessEntity.DataSource.LOCAL_PROCESSED:
                mTvFileHeaderTitle.setText(getString(R.string.file_head_title_local_processed));
                mIvFileHeaderBack.setVisibility(View.VISIBLE);
                mTlFileTabs.setVisibility(View.GONE);
                break;
            case FileBusinessEntity.DataSource.DEVICE:
                mTvFileHeaderTitle.setText(getString(R.string.file_head_title_device));
                mIvFileHeaderBack.setVisibility(View.VISIBLE);
                mRlFileFooterDownload.setVisibility(View.VISIBLE);
                if (mDualMemoryFunction && mDiskChangeFunction) {
                    mIvFileHeaderDualMemoryMenu.setVisibility(View.VISIBLE);
                    mCbFileHeaderEdit.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
        // Re-evaluated on every call, because the selected tab and the card type may have changed
        // since the last one.
        checkFooterDeleteBtn();
    }

    @Override
    public void diskChangeResult() {
        // Reads the tag live from the tab bar instead of using mFileType. The type 12 message
        // leads onReceiveMessage to refresh the subtitle.
        FileMessage fileMessage = new FileMessage(getFileTabsTag(), mDataSource, 12);
        FileMessageLiveData.getInstance().sendMessage(fileMessage);
    }

    @Override
    public void notifyExternalStorageState(int result) {
        // Card removal and full card each get their own toast, the four error states share one
        // toast, and any other code is ignored.
        switch (result) {
            case LinkCode.StorageState.LINK_CARD_REMOVED:
                showToast(R.string.tip_tf_card_none);
                break;
            case LinkCode.StorageState.LINK_CARD_FULL:
                showToast(R.string.tip_tf_card_full);
                break;
            case LinkCode.StorageState.LINK_CARD_UNFORMATTED:
            case LinkCode.StorageState.LINK_CARD_UNKNOWN_FORMAT:
            case LinkCode.StorageState.LINK_CARD_BAD:
            case LinkCode.StorageState.LINK_CARD_ERROR:
                showToast(R.string.tip_tf_card_error);
                break;
            default:
                break;
        }
    }

    @Override
    public void notifyInitFinished() {
        // Called once the presenter has loaded directories, so the adapter picks up the pages that
        // updateDirTabs added.
        mViewPager2FragmentStateAdapter.notifyDataSetChanged();
        showTitle();
    }

    @Override
    public void notifyLoadingStateChanged(boolean show) {
        if (show) {
            LoadingDialog.getInstance().show();
        } else {
            LoadingDialog.getInstance().cancel();
        }
    }

    @Override
    public void notifyMultipleStorageState(boolean multipleStorageState) {
        mDualMemoryFunction = multipleStorageState;
    }

    @Override
    public void notifyStorageChanged(int diskStatus) {
        // Writes the static card type shared through FileUtil, then redraws the subtitle from it.
        // For example, -1 hides the subtitle.
        FileUtil.mCurrentMemoryCardType = diskStatus;
        showSubTileByCardType();
    }

    @Override
    public void notifyStorageSelectStateChanged(boolean isEnabled) {
        mDiskChangeFunction = isEnabled;
    }

    /**
     * Returns true when the back press was used to leave edit mode. setChecked(false) already
     * fires the checked listener, which sends type 3 with false, and the next lines send the same
     * message again.
     */
    public boolean onBackPressed() {
        if (mCbFileHeaderEdit != null && mCbFileHeaderEdit.isChecked()) {
            mCbFileHeaderEdit.setChecked(false);
            FileMessage fileMessage = new FileMessage(mFileType, mDataSource, 3, false);
            FileMessageLiveData.getInstance().sendMessage(fileMessage);
            return true;
        }
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, mDataSource stays 0 and mDeviceDataSource stays false.
        if (getArguments() != null) {
            mDataSource = getArguments().getInt(ARG_DATA_SOURCE);
            mDeviceDataSource = (mDataSource == FileBusinessEntity.DataSource.DEVICE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initView has to run first, because initData, setData and the presenter's later callbacks
        // all use the bound views. loadDirs runs last, once the adapter is attached.
        mContentView = inflater.inflate(R.layout.fragment_file_manager_container, container, false);
        initView();
        initData();
        setData();
        mPresenter.loadDirs(mDataSource);
        return mContentView;
    }

    @Override
    public void onDeleteResult(Boolean result) {
        // The presenter's delete result is passed on to the pages as type 7.
        FileMessage fileMessage = new FileMessage(mFileType, mDataSource, 7, result);
        FileMessageLiveData.getInstance().sendMessage(fileMessage);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the pages, releases FileUtil's device file list cache, and closes and releases
        // any copy dialog.
        if (mFileManagerFragmentList != null) {
            mFileManagerFragmentList.clear();
            mFileManagerFragmentList = null;
        }
        FileUtil.releaseDeviceFileListCache();
        if (mCopyDialog != null) {
            if (mCopyDialog.isShowing()) {
                mCopyDialog.dismiss();
            }
            mCopyDialog.release();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Any download dialog is told to cancel all its tasks when the view goes away; the dialog
        // object itself is kept.
        if (mDownloadDialog != null) {
            mDownloadDialog.cancelAll();
        }
    }

    @Override
    protected void onDeviceNotification(int cmdId) {
        // Card insertion shows a toast and sends type 13. Card removal shows a toast, sends type
        // 14 and resets the card type to -1.
        super.onDeviceNotification(cmdId);
        Logger.d("receive device notification cmd: %d", cmdId);
        switch (cmdId) {
            case LinkCode.NotifyCode.LINK_NOTIFY_CARD_INSERT:
                showToast(R.string.tip_tf_card_inserted);
                FileMessage mediaSourceChangeMessage = new FileMessage(mFileType, mDataSource, 13);
                FileMessageLiveData.getInstance().sendMessage(mediaSourceChangeMessage);
                break;
            case LinkCode.NotifyCode.LINK_NOTIFY_CARD_REMOVE:
                showToast(R.string.tip_tf_card_none);
                FileMessage fileMessage = new FileMessage(mFileType, mDataSource, 14);
                FileMessageLiveData.getInstance().sendMessage(fileMessage);
                // The pages reset the card type on 14; the subtitle follows it now.
                notifyStorageChanged(-1);
            default:
                break;
        }
    }

    public void onMyActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // XFileUtil's delete request code with RESULT_OK is reported to the children like a
        // successful delete, as type 7 with true.
        if (requestCode == XFileUtil.REQUEST_CODE_DELETE && resultCode == Activity.RESULT_OK) {
            FileMessage fileMessage = new FileMessage(mFileType, mDataSource, 7, true);
            FileMessageLiveData.getInstance().sendMessage(fileMessage);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Sent on every pause, so the pages get type 10 each time this container leaves the
        // foreground.
        sendDefaultFileMessage();
    }

    @Override
    public void onReceiveMessage(final FileMessage fileMessage) {
        // Drops any message for another data source or another tab. For example, a message for the
        // VIDEO tab is ignored while PHOTO is selected.
        if ((mDataSource != fileMessage.getDataSource()) || (mFileType != fileMessage.getFileType())) {
            return;
        }
        switch (fileMessage.getMessageType()) {
            case 9:
                // If the pages report true while edit mode is on, a toast is shown and the
                // checkbox is unchecked. That uncheck sends type 3 false through the listener, and
                // the early return leaves the layout unchanged.
                if (fileMessage.isValue() && mCbFileHeaderEdit.isChecked()) {
                    ToastUtils.show(getString(R.string.file_empty));
                    mCbFileHeaderEdit.setChecked(false);
                    return;
                }
                // The edit state comes from the checkbox, not from the message.
                boolean isEdit = mCbFileHeaderEdit.isChecked();
                if (mEditStatusListener != null) {
                    mEditStatusListener.isEdit(isEdit);
                }
                // During edit mode, tab switching, the crop button and pager swiping are all
                // disabled.
                setTabEnabled(!isEdit);
                mIvFileHeaderCrop.setEnabled(!isEdit);
                mViewPager2.setUserInputEnabled(!isEdit);
                // Tabs under LOCAL_PROCESSED stay hidden as showTitle set them. Other sources hide
                // tabs only while editing.
                if (mDataSource != FileBusinessEntity.DataSource.LOCAL_PROCESSED) {
                    mTlFileTabs.setVisibility(isEdit ? View.GONE : View.VISIBLE);
                }
                mLlFileFooter.setVisibility(isEdit ? View.VISIBLE : View.GONE);
                mSelectAllState = false;
                checkFooterDeleteBtn();
                checkFooterCopyBtn();
                break;
            case 6:
                // The reply carries the selected files; an empty selection only shows a toast.
                // Delete asks for confirmation first, while download and copy go straight to the
                // presenter. The confirm lambda reads the list when it runs, from the captured
                // message.
                if (fileMessage.getSelectedFileList().size() > 0) {
                    if (mClickType == 2) {
                        mConfirmDialog.setMessage(getString(R.string.dialog_confirm_message_delete));
                        mConfirmDialog.setOnConfirmListener(() ->
                                mPresenter.deleteFile(requireActivity(), mFileType, mDataSource, fileMessage.getSelectedFileList()));
                        mConfirmDialog.show();
                    } else if (mClickType == 1) {
                        mPresenter.addDownloadTask(fileMessage.getSelectedFileList());
                    } else if (mClickType == 11) {
                        mPresenter.addCopyData(getContext(), fileMessage.getSelectedFileList());
                    }
                } else {
                    ToastUtils.show(getString(R.string.file_no_selected));
                }
                break;
            case 5:
                // The select-all state follows the pages' report, so the next select-all press
                // toggles from the correct state.
                if (fileMessage.isValue()) {
                    mSelectAllState = true;
                } else {
                    mSelectAllState = false;
                }
                break;
            case 8:
                // Leaves edit mode, then continues into the type 12 subtitle refresh.
                mCbFileHeaderEdit.setChecked(false);
                // fall through
            case 12:
                // Only the device source has a storage subtitle to refresh.
                if (mDeviceDataSource) {
                    showSubTileByCardType();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The presenter's observer is registered on the activity in onStart and removed in onStop,
        // so the two calls stay paired across each visible period.
        mPresenter.observeFileState(requireActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        mPresenter.removeFileStateObserver(requireActivity());
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Re-read on every tab change; an untagged tab gives -1.
        mFileType = getFileTabsTag();
    }

    public void refreshData() {
        // Refreshes only the first page. After the swap in updateDirTabs, that page holds the
        // second directory type from the presenter's list.
        mFileManagerFragmentList.get(0).onRefresh();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @NonNull
    @Override
    protected FileManagerContainerPresenter createPresenter() {
        return new FileManagerContainerPresenter(this);
    }

    void setEditStatusListener(OnEditStatusListener editListener) {
        mEditStatusListener = editListener;
    }

    @Override
    public void showCopyDialog(List<CopyFileInfo> data) {
        // A new dialog is built on every call. When copying completes, type 8 with false is sent.
        mCopyDialog = new CopyDialog(getContext());
        mCopyDialog.setData(data);
        mCopyDialog.setCompleteCallback(() -> {
            FileMessage fileMessage = new FileMessage(mFileType, mDataSource,
                    8, false);
            FileMessageLiveData.getInstance().sendMessage(fileMessage);
        });
        mCopyDialog.show();
    }

    @Override
    public void showDownloadDialog(List<DownloadTask> data) {
        // The permission check runs first, even when there is nothing to download. A null or empty
        // list sends type 8 and a toast, and no dialog opens.
        FileUtil.checkPermission(getActivity());
        if (data == null || data.size() == 0) {
            FileMessage fileMessage = new FileMessage(mFileType, mDataSource, 8);
            FileMessageLiveData.getInstance().sendMessage(fileMessage);
            ToastUtils.show(getString(R.string.download_no_task));
            return;
        }
        // The dialog and its dismiss listener are set up once, and later calls only replace the
        // task data.
        if (mDownloadDialog == null) {
            mDownloadDialog = new DownloadDialog(getContext());
            mDownloadDialog.setOnDialogDismissListener(onDownloadDialogDismissListener);
        }
        mDownloadDialog.setData(data);
        mDownloadDialog.show();
    }

    @Override
    public void showToast(int resId) {
        // getString needs an attached fragment, so toasts are skipped when the fragment is not
        // added.
        if (isAdded()) {
            ToastUtils.show(getString(resId));
        }
    }

    @Override
    public void updateDirTabs(final List<Integer> subDirs) {
        // The swap changes the caller's list in place. For example, [PHOTO, VIDEO, EFILE] becomes
        // [VIDEO, PHOTO, EFILE], and a one-entry list is left as it is.
        mFileManagerFragmentList.clear();
        // the first two directories trade places in the tab order
        if (subDirs.size() > 1) {
            Collections.swap(subDirs, 0, 1);
        }
        for (int dirType : subDirs) {
            // Each page gets this container's data source and its own directory type, in the
            // swapped order.
            mFileManagerFragmentList.add(FileManagerFragment.newInstance(mDataSource, dirType));
        }
        // binds the tabs to the pager; each tab gets its title and its directory type as tag
        new TabLayoutMediator(mTlFileTabs, mViewPager2, (tab, position) -> {
            String tabTitle;
            // Runs once per pager position. subDirs is read at that position, and it is in the
            // same swapped order as the pages.
            switch (subDirs.get(position)) {
                case FileBusinessEntity.FileType.PHOTO:
                    tabTitle = getString(R.string.file_tab_title_photo);
                    break;
                case FileBusinessEntity.FileType.VIDEO:
                    tabTitle = getString(R.string.file_tab_title_video);
                    break;
                case FileBusinessEntity.FileType.EFILE:
                    tabTitle = getString(R.string.file_tab_title_evideo);
                    break;
                case FileBusinessEntity.FileType.CUT:
                    tabTitle = getString(R.string.file_tab_title_cut);
                    break;
                default:
                    tabTitle = null;
                    break;
            }
            // A tab with an unrecognised type gets neither text nor tag, so getFileTabsTag returns
            // -1 while it is selected.
            if (!TextUtils.isEmpty(tabTitle)) {
                tab.setText(tabTitle);
                tab.setTag(subDirs.get(position));
            }
        }).attach();
    }

    /**
     * Told the checkbox's edit state whenever a type 9 message rebuilds the edit layout.
     */
    public interface OnEditStatusListener {
        void isEdit(boolean isEdit);
    }
}
