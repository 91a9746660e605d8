/*
 * Runs the app's main screen: a tab bar switches between the normal local file list and settings,
 * and further pages (language, FAQ, policy, user terms, processed files) open in the same
 * container. Until the stored "privacy_policy_status" flag is true, a policy dialog holds back the
 * analytics and SDK setup and the storage permission request. Once it is accepted, the flag is
 * saved and later launches go straight to the permission check. Page history is kept in
 * fragmentList: switchFragment runs the fragment transaction, then trims that history so
 * preFragment is the page below the current one, and shows or hides the tab bar. The back key asks
 * the current page first, then walks the history, and exits on a second press within two seconds
 * on the root page; the presenter reports permission and update results back through
 * PermissionResult and showUpdateDialog.
 */
package com.pelveren.lercenker.main.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.pelveren.android.androidfit.XFileUtil;
import com.pelveren.lercenker.R;
import com.pelveren.lercenker.base.BaseMVPActivity;
import com.pelveren.lercenker.common.constant.FileConstant;
import com.pelveren.lercenker.common.dialog.ConfirmDialog;
import com.pelveren.lercenker.common.dialog.LoadingDialog;
import com.pelveren.lercenker.common.dialog.PolicyDialog;
import com.pelveren.lercenker.common.entity.DeviceInfo;
import com.pelveren.lercenker.common.entity.FileBusinessEntity;
import com.pelveren.lercenker.common.util.FileUtil;
import com.pelveren.lercenker.common.util.PermissionUtil;
import com.pelveren.lercenker.common.util.SPUtil;
import com.pelveren.lercenker.common.util.StringUtil;
import com.pelveren.lercenker.common.util.UnitConverter;
import com.pelveren.lercenker.common.util.WebViewUtil;
import com.pelveren.lercenker.common.view.TipRadioButton;
import com.pelveren.lercenker.main.contract.Home;
import com.pelveren.lercenker.main.presenter.HomePresenter;
import com.pelveren.lercenker.model.DeviceManager;
import com.pelveren.open.android.core.ADSECore;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.hjq.toast.ToastUtils;
import unnamed.LogFolder;
import com.permissionx.guolindev.PermissionX;

@SuppressLint("NonConstantResourceId")
public class HomeActivity
        extends BaseMVPActivity<Home.View, HomePresenter>
        implements Home.View, FileManagerContainerFragment.OnEditStatusListener, View.OnClickListener {

    private FrameLayout mFragmentContainer;
    private RelativeLayout mNavigationLayout;
    private RadioGroup mTabsContainer;
    private LinearLayout mPermissionDetail, mPermissionGrantTip;
    private TextView mPermissionGrant;

    /**
     * Both are the same file-manager page, built over different data sources; only the normal one
     * reports edit mode back to this activity.
     */
    private FileManagerContainerFragment mLocalNormalFragment, mLocalCutFragment;
    /**
     * currentFragment is the top of fragmentList and preFragment the entry just below it;
     * fragmentStack sets both after every switch.
     */
    private Fragment mSettingFragment, mMuitLanguageFragment, mFaqFragment,
            mPolicyFragment, mUserFragment, currentFragment, preFragment;

    private ConfirmDialog mUpdateDialog;
    private PolicyDialog mPolicyDialog;

    /**
     * Time of the last back press on the root page; starting at 0 makes the first press always
     * show the exit tip.
     */
    private long mExitTime = 0;

    /**
     * Radio checks, including the programmatic ones in initView and onBackPressed, route here, so
     * the checked tab and the shown page stay in step; ids other than the two tabs are ignored.
     */
    final RadioGroup.OnCheckedChangeListener onCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (checkedId) {
                case R.id.home_tab_file:
                    switchFragment(mLocalNormalFragment);
                    break;
                case R.id.home_tab_setting:
                    switchFragment(mSettingFragment);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Ordered page history with no duplicates, because revisiting a page cuts off everything above
     * it.
     */
    private List<Fragment> fragmentList;

    /**
     * On Android 14 and later, access to user-selected media alone counts as enough, so no prompt
     * is shown. A true "first_apply_storage_permission" value only gives a reminder toast;
     * otherwise the detail panel is shown and the presenter asks for the permission.
     */
    private void checkPermission() {
        if (!PermissionUtil.hasStoragePermission(this)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                final String permission = Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED;
                boolean grant = PermissionX.isGranted(this, permission);
                if (grant) return;
            }
            boolean isFirstApplyPermission = SPUtil.getInstance().getBoolean("first_apply_storage_permission");
            if (isFirstApplyPermission) {
                ToastUtils.show(R.string.get_permission_storage_remind);
            } else {
                mPermissionDetail.setVisibility(View.VISIBLE);
                mPresenter.requestPermission(this);
            }
        }
    }

    /**
     * Saving the flag makes initView skip the dialog on the next launch. Setting mPolicyDialog to
     * null matters because switchFragment and onBtnClick re-show the dialog whenever it is still
     * set. The analytics, SDK and web view setup runs only here or never, and the permission check
     * follows it.
     */
    private ConfirmDialog.OnConfirmListener onConfirmListener = new ConfirmDialog.OnConfirmListener() {
        @Override
        public void onConfirm() {
            SPUtil.getInstance().putBoolean("privacy_policy_status", true);
            mPolicyDialog.release();
            mPolicyDialog = null;
            onSpanClickListener = null;
            onConfirmListener = null;
            UMConfigure.init(getApplicationContext(), UMConfigure.DEVICE_TYPE_PHONE, null);
            UMConfigure.setLogEnabled(false);
            MobclickAgent.setCatchUncaughtExceptions(true);
            MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
            ADSECore.initializeOnUserProtocolAgreed();
            WebViewUtil.initWebView(getApplicationContext());
            checkPermission();
        }
    };

    /**
     * Compares the tapped span text against two string resources and opens the policy or
     * user-terms page. While acceptance is still pending, the dialog comes back when navigation
     * returns to the local file page.
     */
    private PolicyDialog.onSpanClickListener onSpanClickListener = new PolicyDialog.onSpanClickListener() {
        @Override
        public void onClick(String content) {
            if (TextUtils.isEmpty(content)) return;
            if (content.equals(getString(R.string.home_confirm_dialog_message_two))) {
                switchFragment(mPolicyFragment);
                mPolicyDialog.dismiss();
            } else if (content.equals(getString(R.string.home_confirm_dialog_message_three))) {
                switchFragment(mUserFragment);
                mPolicyDialog.dismiss();
            }
        }
    };

    /**
     * Example: with history [A, B, C], visiting B removes C, leaving [A, B] with preFragment A;
     * visiting a new D gives [A, B, C, D] with preFragment C. It must run after
     * fragmentTransaction, which reads currentFragment as the page to hide.
     */
    private void fragmentStack(Fragment fragment) {
        int currIndex = fragmentList.indexOf(fragment);// 返回index
        if (currIndex == -1) {
            fragmentList.add(fragment);
        } else {
            // Removes every entry above the revisited page.
            Iterator iterator = fragmentList.listIterator(currIndex + 1);
            while (iterator.hasNext()) {
                iterator.next();
                iterator.remove();
            }
        }
        int preIndex = fragmentList.indexOf(fragment) - 1; //返回index-1 获取需要压栈的fragment
        if (preIndex >= 0) {
            preFragment = fragmentList.get(preIndex);
        } else {
            preFragment = null;
        }
        currentFragment = fragment;
    }

    /**
     * New pages are added to the container; pages already added are only hidden or shown, so their
     * state survives switching.
     */
    private void fragmentTransaction(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Flushes earlier commits so isAdded below reflects them.
        getSupportFragmentManager().executePendingTransactions();
        if (!fragment.isAdded()) {
            // The page being left is hidden on a first visit too, as on later ones.
            if (currentFragment != null) {
                transaction.hide(currentFragment);
            }
            transaction.add(R.id.home_fragment_container, fragment);
        } else {
            // Selecting the page that is already current hides it and shows it again, so it stays
            // visible.
            transaction.hide(currentFragment).show(fragment);
        }
        transaction.commit();
    }

    /**
     * Every page is created once here and reused for the whole activity. The policy dialog is only
     * built here; it appears when the first tab is checked below, which switches to the local file
     * page.
     */
    private void initView() {
        mFragmentContainer = findViewById(R.id.home_fragment_container);
        mNavigationLayout = findViewById(R.id.home_navigation_layout);
        mTabsContainer = findViewById(R.id.home_tabs_container);
        mLocalNormalFragment = FileManagerContainerFragment.newInstance(FileBusinessEntity.DataSource.LOCAL_NORMAL);
        mLocalCutFragment = FileManagerContainerFragment.newInstance(FileBusinessEntity.DataSource.LOCAL_PROCESSED);
        mLocalNormalFragment.setEditStatusListener(this);
        mPermissionDetail = findViewById(R.id.home_permission_detail);
        mPermissionDetail.setOnClickListener(this);
        mPermissionGrantTip = findViewById(R.id.home_permission_grant_tip);
        mPermissionGrantTip.setOnClickListener(this);
        mPermissionGrant = findViewById(R.id.home_permission_grant);
        mPermissionGrant.setOnClickListener(this);
        mSettingFragment = new SettingFragment();
        mMuitLanguageFragment = new MuitLanguageFragment();
        mFaqFragment = new FaqFragment();
        mPolicyFragment = new PolicyFragment();
        mUserFragment = new UserFragment();
        fragmentList = new ArrayList<>();
        boolean status = SPUtil.getInstance().getBoolean("privacy_policy_status", false);
        if (!status) {
            mPolicyDialog = new PolicyDialog(this);
            mPolicyDialog.setCancelable(false);
            mPolicyDialog.setCanceledOnTouchOutside(false);
            mPolicyDialog.setOnSpanClickListener(onSpanClickListener);
            mPolicyDialog.setOnConfirmListener(onConfirmListener);
            mPolicyDialog.setTextView(this, mPresenter.initContent(this));
        } else {
            checkPermission();
        }
        // The listener is attached before the first tab is checked so that check opens the initial
        // page through switchFragment.
        mTabsContainer.setOnCheckedChangeListener(onCheckedChangeListener);
        RadioButton checkBtn = (RadioButton) mTabsContainer.getChildAt(0);
        checkBtn.setChecked(true);
        // A stored "has_new_version" flag puts the tip badge on the settings tab.
        boolean isNewVersion = SPUtil.getInstance().getBoolean("has_new_version");
        if (isNewVersion) {
            TipRadioButton tipBtn = findViewById(R.id.home_tab_setting);
            tipBtn.setTipOn(true);
        }
    }

    /**
     * The two tab pages get a visible tab bar and a 48dp bottom margin; every other page hides the
     * bar and uses margin 0.
     */
    private void switchFragment(Fragment targetFragment) {
        if (targetFragment == null) return;
        fragmentTransaction(targetFragment);
        fragmentStack(targetFragment);
        if (mLocalNormalFragment.equals(currentFragment)) {
            changeTabsContainer(View.VISIBLE, UnitConverter.dp2px(getApplicationContext(), 48));
            if (mPolicyDialog != null) {
                mPolicyDialog.show();
            }
        } else if (mSettingFragment.equals(currentFragment)) {
            changeTabsContainer(View.VISIBLE, UnitConverter.dp2px(getApplicationContext(), 48));
        } else {
            changeTabsContainer(View.GONE, 0);
        }
    }

    /**
     * "permission result" only hides the detail panel. Success also reloads the local list and
     * creates the log and media directories. Refusal, permanent or not, shows the reminder toast,
     * and unknown states are ignored.
     */
    @Override
    public void PermissionResult(String state) {
        switch (state) {
            case "permission result":
                mPermissionDetail.setVisibility(View.GONE);
                break;
            case "permission success":
                mPermissionDetail.setVisibility(View.GONE);
                mPermissionGrantTip.setVisibility(View.GONE);
                ToastUtils.show(getString(R.string.get_permission_success));
                mLocalNormalFragment.refreshData();
                FileUtil.createPath(LogFolder.getPath(this));
                FileUtil.createPath(FileConstant.VIDEO_MEDIA_DIR_PATH);
                FileUtil.createPath(FileConstant.PHOTO_MEDIA_DIR_PATH);
                FileUtil.createPath(FileConstant.CUT_MEDIA_DIR_PATH);
                break;
            case "permanently refuse":
            case "permission fail":
                mPermissionDetail.setVisibility(View.GONE);
                ToastUtils.show(getString(R.string.get_permission_storage_remind));
                break;
        }
    }

    /**
     * Maps page keys to pages; "recreate" rebuilds the whole activity, and unknown keys do
     * nothing.
     */
    public void changeFragment(String changeFragment) {
        switch (changeFragment) {
            case "MuitLanguageFragment":
                switchFragment(mMuitLanguageFragment);
                break;
            case "FaqFragment":
                switchFragment(mFaqFragment);
                break;
            case "PolicyFragment":
                switchFragment(mPolicyFragment);
                break;
            case "UserFragment":
                switchFragment(mUserFragment);
                break;
            case "ProcessedFragment":
                switchFragment(mLocalCutFragment);
                break;
            case "recreate":
                recreate();
                break;
        }
    }

    /**
     * The bottom margin keeps content from sitting under the tab bar when it is shown. The cast
     * requires the container's parent to be a RelativeLayout.
     */
    public void changeTabsContainer(int visibility, int bottomMargin) {
        mNavigationLayout.setVisibility(visibility);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mFragmentContainer.getLayoutParams();
        lp.bottomMargin = bottomMargin;
        mFragmentContainer.setLayoutParams(lp);
    }

    /**
     * Applies only while the normal file page is current: edit mode hides the tab bar, and leaving
     * it brings the bar back.
     */
    @Override
    public void isEdit(boolean isEdit) {
        if (!mLocalNormalFragment.equals(currentFragment)) return;
        if (isEdit) {
            changeTabsContainer(View.GONE, 0);
        } else {
            changeTabsContainer(View.VISIBLE, UnitConverter.dp2px(getApplicationContext(), 48));
        }
    }

    /**
     * A declined delete request triggers FileUtil.checkPermission. The result is then forwarded
     * only to whichever file page is current; other pages never receive it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (requestCode == XFileUtil.REQUEST_CODE_DELETE &&
                resultCode != RESULT_OK) {
            FileUtil.checkPermission(this);
        }
        super.onActivityResult(requestCode, resultCode, data);
        if (mLocalNormalFragment.equals(currentFragment)) {
            mLocalNormalFragment.onMyActivityResult(requestCode, resultCode, data);
        } else if (mLocalCutFragment.equals(currentFragment)) {
            mLocalCutFragment.onMyActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * File and language pages may consume the press first. On the root page, a press more than
     * 2000 ms after the last one shows the exit tip; a faster second press reports to analytics
     * and ends the process.
     */
    @Override
    public void onBackPressed() {
        if (currentFragment instanceof FileManagerContainerFragment &&
                ((FileManagerContainerFragment) currentFragment).onBackPressed()) {
            return;
        }
        if (currentFragment instanceof MuitLanguageFragment &&
                ((MuitLanguageFragment) currentFragment).onBackPressed()) {
            return;
        }
        if (fragmentList.size() == 1) {
            if ((System.currentTimeMillis() - mExitTime) > 2000) {
                mExitTime = System.currentTimeMillis();
                ToastUtils.show(getString(R.string.home_exit_tip));
            } else {
                // 友盟埋点
                MobclickAgent.onKillProcess(this);
                mPresenter.killAppProcess(this);
            }
        } else {
            // When the page below is a tab page, its radio button is checked rather than switching
            // directly, so the listener performs the switch and the tab selection stays correct.
            // Example: history [Local, Setting] with the settings tab checked checks child 0,
            // which switches to Local and trims the history to [Local].
            if ((mTabsContainer.getCheckedRadioButtonId() != mTabsContainer.getChildAt(0).getId())
                    && mLocalNormalFragment.equals(preFragment)) {
                RadioButton checkBtn = (RadioButton) mTabsContainer.getChildAt(0);
                checkBtn.setChecked(true);
            } else if ((mTabsContainer.getCheckedRadioButtonId() != mTabsContainer.getChildAt(2).getId())
                    && mSettingFragment.equals(preFragment)) {
                RadioButton checkBtn = (RadioButton) mTabsContainer.getChildAt(2);
                checkBtn.setChecked(true);
            } else {
                // Otherwise it switches to the page below, and fragmentStack drops the current one
                // from the history.
                switchFragment(preFragment);
            }
        }
    }

    /**
     * While the policy is unaccepted, this only re-shows the dialog. Otherwise it opens the
     * connection screen when no saved devices exist, or the device list when there are some.
     */
    public void onBtnClick(View view) {
        if (mPolicyDialog != null) {
            mPolicyDialog.show();
        } else {
            List<DeviceInfo> deviceInfoList = DeviceManager.loadDeviceList();
            if (deviceInfoList == null || deviceInfoList.isEmpty()) {
                startActivity(new Intent(this, ConnectionActivity.class));
            } else {
                DeviceListActivity.go(this, 0, true);
            }
        }
    }

    /**
     * Handles the three permission views: the tip and the detail panel only hide themselves, while
     * the grant button asks again.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.home_permission_grant_tip:
                mPermissionGrantTip.setVisibility(View.GONE);
                break;
            case R.id.home_permission_grant:
                mPermissionDetail.setVisibility(View.VISIBLE);
                mPermissionGrantTip.setVisibility(View.GONE);
                mPresenter.requestPermission(this);
                break;
            case R.id.home_permission_detail:
                mPermissionDetail.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Passing null to super keeps saved fragments from being restored, so only the fresh pages
     * built in initView are used.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        setContentView(R.layout.activity_home);
        initView();
    }

    /**
     * Drops every page reference and the history list and clears the shared loading dialog when
     * the activity goes away.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mLocalNormalFragment != null) {
            getSupportFragmentManager().beginTransaction().detach(mLocalNormalFragment);
            mLocalNormalFragment.onDestroy();
            mLocalNormalFragment = null;
        }
        if (mLocalCutFragment != null) {
            getSupportFragmentManager().beginTransaction().detach(mLocalCutFragment);
            mLocalCutFragment.onDestroy();
            mLocalCutFragment = null;
        }
        if (mSettingFragment != null) {
            getSupportFragmentManager().beginTransaction().detach(mSettingFragment);
            mSettingFragment.onDestroy();
            mSettingFragment = null;
        }
        if (mMuitLanguageFragment != null) {
            getSupportFragmentManager().beginTransaction().detach(mMuitLanguageFragment);
            mMuitLanguageFragment.onDestroy();
            mMuitLanguageFragment = null;
        }
        if (mFaqFragment != null) {
            getSupportFragmentManager().beginTransaction().detach(mFaqFragment);
            mFaqFragment.onDestroy();
            mFaqFragment = null;
        }
        if (mPolicyFragment != null) {
            getSupportFragmentManager().beginTransaction().detach(mPolicyFragment);
            mPolicyFragment.onDestroy();
            mPolicyFragment = null;
        }
        if (mUserFragment != null) {
            getSupportFragmentManager().beginTransaction().detach(mUserFragment);
            mUserFragment.onDestroy();
            mUserFragment = null;
        }
        if (preFragment != null) {
            getSupportFragmentManager().beginTransaction().detach(preFragment);
            preFragment.onDestroy();
            preFragment = null;
        }
        if (currentFragment != null) {
            getSupportFragmentManager().beginTransaction().detach(currentFragment);
            currentFragment.onDestroy();
            currentFragment = null;
        }
        if (mTabsContainer != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mTabsContainer.releasePointerCapture();
            }
            mTabsContainer = null;
        }
        if(fragmentList != null) {
            fragmentList.clear();
            fragmentList = null;
        }
        LoadingDialog.getInstance().clear();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Paired with onStop, so the presenter observes update state only while the activity is
     * started.
     */
    @Override
    protected void onStart() {
        super.onStart();
        mPresenter.observeUpdateState(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mPresenter.removeUpdateStateObsever(this);
    }

    /**
     * A manual check opens a dialog with the stored new version number and update details; in
     * either case the settings tab gets the tip badge.
     */
    @Override
    public void showUpdateDialog(boolean isManuallyCheck) {
        if (isManuallyCheck) {
            mUpdateDialog = new ConfirmDialog(this);
            mUpdateDialog.setTitle(getString(R.string.set_confirm_dialog_title_update));
            String newVersionNumber = SPUtil.getInstance().getString("new_version_number");
            String description = StringUtil.getUpdateDetail();
            mUpdateDialog.setMessage(newVersionNumber + "\n" + description);
            mUpdateDialog.show();
        }
        TipRadioButton tipBtn = findViewById(R.id.home_tab_setting);
        tipBtn.setTipOn(true);
    }

    @NonNull
    @Override
    protected HomePresenter createPresenter() {
        return new HomePresenter(this);
    }
}
