/*
 * Shows the saved devices and connects to one when it is tapped. A load or a BLE connect starts
 * with the presenter's permission check, then its environment check, and then runs the Action
 * handed along through both: loadDeviceWorkflow reloads the list, and bleAssistScanBleWorkflow
 * starts a scan. After a scan, the BLE exchange, Wi-Fi join and device connect follow through the
 * View callbacks, ending in PreviewActivity for the device stored in the presenter. The refresh
 * indicator doubles as the loading flag, and item events stay disabled while a load runs. Rename
 * and delete go through reusable dialogs.
 */
package com.pelveren.lercenker.main.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelveren.android.base.logger.Logger;
import com.pelveren.lercenker.R;
import com.pelveren.lercenker.adapter.DeviceListAdapter;
import com.pelveren.lercenker.base.BaseMVPActivity;
import com.pelveren.lercenker.common.dialog.ConfirmDialog;
import com.pelveren.lercenker.common.dialog.InputDialog;
import com.pelveren.lercenker.common.dialog.LoadingDialog;
import com.pelveren.lercenker.common.entity.DeviceInfo;
import com.pelveren.lercenker.common.util.OnItemClickListener;
import com.pelveren.lercenker.common.view.AntiShakeClickListener;
import com.pelveren.lercenker.main.contract.DeviceList;
import com.pelveren.lercenker.main.presenter.DeviceListPresenter;
import com.pelveren.open.android.assistlink.AssistLink;
import com.pelveren.open.android.assistlink.entity.BleData;
import com.pelveren.open.android.assistlink.entity.BleInfo;
import com.pelveren.open.android.assistlink.util.Action;

import java.util.List;

import com.hjq.toast.ToastUtils;

public class DeviceListActivity extends BaseMVPActivity<DeviceList.View, DeviceListPresenter> implements DeviceList.View {
    private static final String EXTRA_NEED_RELOAD_DATA = "extra_need_reload_data";

    private ImageView mIvBack = null;
    private ImageView mIvAdd = null;
    private SwipeRefreshLayout mRefreshLayout = null;
    private RecyclerView mRvDeviceList = null;

    private DeviceListAdapter mDeviceListAdapter = null;
    private InputDialog mInputDialog = null;
    private ConfirmDialog mConfirmDialog = null;

    /**
     * mPresenter is read only when the Action runs, after the presenter exists, so this field
     * initializer is safe to evaluate at construction.
     */
    private final Action loadDeviceWorkflow = () -> mPresenter.loadDeviceList();
    /**
     * Final but set in the instance initializer below, next to the listeners that use it.
     */
    private final Action bleAssistScanBleWorkflow;

    private final SwipeRefreshLayout.OnRefreshListener onRefreshListener;
    private final OnItemClickListener<DeviceInfo> onDeviceItemClickListener;

    private final DeviceListAdapter.OnListEventListener onEditNameEventListener;
    private final DeviceListAdapter.OnListEventListener onDeviceDeleteEventListener;

    /**
     * Back cancels any running assist task before finishing. Add is ignored while a load runs;
     * otherwise it opens ConnectionActivity with request code 0.
     */
    private final AntiShakeClickListener onViewClickListener = new AntiShakeClickListener() {
        @Override
        protected void onSingleClick(View v) {
            switch (v.getId()) {
                case R.id.iv_device_list_back:
                    mPresenter.bleAssistCancel();
                    finish();
                    break;
                case R.id.iv_device_list_add:
                    if (isLoading()) {
                        return;
                    }
                    Intent goConnection = new Intent(DeviceListActivity.this, ConnectionActivity.class);
                    startActivityForResult(goConnection, 0);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);

        mIvBack = findViewById(R.id.iv_device_list_back);
        mIvAdd = findViewById(R.id.iv_device_list_add);
        mRefreshLayout = findViewById(R.id.srl_device_list);
        mRvDeviceList = findViewById(R.id.rv_device_list);

        mIvBack.setOnClickListener(onViewClickListener);
        mIvAdd.setOnClickListener(onViewClickListener);
        mRefreshLayout.setOnRefreshListener(onRefreshListener);

        mDeviceListAdapter = new DeviceListAdapter();
        mDeviceListAdapter.setOnItemClickListener(onDeviceItemClickListener);
        mDeviceListAdapter.setOnEditNameEventListener(onEditNameEventListener);
        mDeviceListAdapter.setOnDeviceDeleteEventListener(onDeviceDeleteEventListener);

        mRvDeviceList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        mRvDeviceList.setAdapter(mDeviceListAdapter);

        mInputDialog = new InputDialog(this);
        mInputDialog.setTitle(getString(R.string.device_rename_device));
        mInputDialog.disableTextFilter();

        mConfirmDialog = new ConfirmDialog(this);
        mConfirmDialog.setTitle(getString(R.string.device_delete_device));
        mConfirmDialog.setMessage(getString(R.string.device_delete_device_msg));

        AssistLink.prepare();

        // Handles the launch intent the same way as a later one delivered to onNewIntent; without
        // the extra, the default of true triggers a load.
        processNewIntent(getIntent());
    }

    /**
     * Callers choose whether the list reloads; ConnectionActivity passes false when it only
     * navigates back and true after a new connection.
     */
    public static void go(Context ctx, int flags, final boolean needReloadData) {
        final Intent goIntent = new Intent(ctx, DeviceListActivity.class);
        goIntent.setFlags(flags);
        goIntent.putExtra(EXTRA_NEED_RELOAD_DATA, needReloadData);
        ctx.startActivity(goIntent);
    }

    @Override
    public void onBackPressed() {
        // While loading, Back also cancels the assist task instead of only closing the page.
        if (isLoading()) {
            mPresenter.bleAssistCancel();
            finish();
            return;
        }

        super.onBackPressed();
    }

    @Override
    public void onEnvCheckComplete(Action currentWorkflow) {
        if (currentWorkflow != null) {
            currentWorkflow.run();
        }
    }

    @Override
    public void onBleScanComplete(BleInfo bleInfo) {
        mPresenter.bleAssistBleIO(bleInfo);
    }

    @Override
    public void onBleIOComplete(BleData bleData) {
        // A wake-up-only result has no Wi-Fi info, so the user is sent to the system Wi-Fi
        // settings. Otherwise the Wi-Fi info is joined, and the loading dialog stays up.
        if (bleData.isWakeupOnly()) {
            toggleLoadingViewState(false);
            ToastUtils.show(getString(R.string.connect_ble_success));
            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        } else {
            mPresenter.bleAssistConnectWiFi(bleData.getWifiInfo());
        }
    }

    @Override
    public void onWiFiConnectComplete() {
        mPresenter.connectToDevice(false);
    }

    @Override
    public void onConnectToDeviceSuccess() {
        toggleLoadingViewState(false);
        // Opens the preview in mode 1 for the device stored when the item was tapped; this page
        // stays open.
        PreviewActivity.go(this, 1, mPresenter.getFocusedDeviceInfoInWorkflow());
    }

    @Override
    public void onConnectToDeviceFail() {
        toggleLoadingViewState(false);
        ToastUtils.show(getString(R.string.connect_fail));
    }

    @Override
    public void onBleAssistWorkflowError(int errno) {
        // Every code closes the loading dialog. Only codes -8 through -4 also end the refresh and
        // re-enable items, since these checks also guard the list load. The other codes leave the
        // refresh state as it is.
        toggleLoadingViewState(false);
        switch (errno) {
            case -15:
                Logger.e("assist link: internal error");
                break;
            case -14:
                Logger.w("assist link: task canceled");
                break;
            case -13:
                ToastUtils.show(getString(R.string.connect_ble_wifi_connect_fail));
                break;
            case -12:
                ToastUtils.show(getString(R.string.connect_ble_scan_wifi_fail));
                break;
            case -11:
                ToastUtils.show(getString(R.string.connect_ble_io_fail));
                break;
            case -10:
                ToastUtils.show(getString(R.string.connect_ble_connect_fail));
                break;
            case -9:
                ToastUtils.show(getString(R.string.device_not_find));
                break;
            case -8:
                stopLoading();
                ToastUtils.show(getString(R.string.connect_ble_fail_unopen_wifi));
                break;
            case -7:
                stopLoading();
                ToastUtils.show(getString(R.string.connect_ble_fail_unopen_gps));
                break;
            case -6:
                stopLoading();
                ToastUtils.show(getString(R.string.connect_ble_fail_unopen));
                break;
            case -5:
                stopLoading();
                ToastUtils.show(getString(R.string.connect_ble_fail_unsupport));
                break;
            case -4:
                stopLoading();
                ToastUtils.show(getString(R.string.grant_permission_location_tip));
                break;
            case -3:
                Logger.e("assist link: illegal param");
                break;
            case -2:
                Logger.e("assist link: not prepared");
                break;
            case -1:
                Logger.e("assist link: not initialized");
                break;
        }
    }

    /**
     * Left empty: this page has no permission tip view.
     */
    @Override
    public void togglePermissionTipViewState(boolean state) {

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        processNewIntent(intent);
    }

    private void processNewIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        // A missing extra counts as true. For example, go(..., false) skips the load, and the list
        // keeps what it showed before.
        boolean needReloadData = intent.getBooleanExtra(EXTRA_NEED_RELOAD_DATA, true);
        if (needReloadData) {
            // Set by hand here because the indicator was not started by a swipe; it also serves as
            // the loading flag read by isLoading.
            mRefreshLayout.setRefreshing(true);
            mDeviceListAdapter.disableItemEvent();
            mPresenter.bleAssistPermissionCheck(loadDeviceWorkflow);
        }
    }

    @NonNull
    @Override
    protected DeviceListPresenter createPresenter() {
        return new DeviceListPresenter(this);
    }

    /**
     * Undoes what processNewIntent and the refresh listener set up, for failures that stop the
     * load before any device state arrives.
     */
    private void stopLoading() {
        mDeviceListAdapter.enableItemEvent();
        mRefreshLayout.setRefreshing(false);
    }

    /**
     * The refresh indicator is the only loading flag; Back and the add button both read it.
     */
    private boolean isLoading() {
        return mRefreshLayout.isRefreshing();
    }

    @Override
    public void onPermissionCheckComplete(Action currentWorkflow, boolean available) {
        if (available) {
            ToastUtils.show(getString(R.string.get_permission_success));
        }
        mPresenter.bleAssistEnvCheck(currentWorkflow);
    }

    @Override
    public void onDeviceListLoadComplete(List<DeviceInfo> deviceList) {
        mDeviceListAdapter.setData(deviceList);
        mDeviceListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDeviceStateLoadComplete() {
        mDeviceListAdapter.notifyDataSetChanged();
        mDeviceListAdapter.enableItemEvent();
        mRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onDeviceStateChanged() {
        mDeviceListAdapter.notifyDataSetChanged();
    }

    {
        // A swipe sets the indicator itself, so only item events need disabling before the same
        // load workflow starts.
        onRefreshListener = () -> {
            mDeviceListAdapter.disableItemEvent();
            mPresenter.bleAssistPermissionCheck(loadDeviceWorkflow);
        };

        bleAssistScanBleWorkflow = () -> {
            toggleLoadingViewState(true);
            mPresenter.bleAssistScanBle();
        };

        // The device is stored in the presenter first, so onConnectToDeviceSuccess can read it
        // after the async steps. On the device's Wi-Fi it connects at once; otherwise it takes the
        // BLE scan path.
        onDeviceItemClickListener = (pos, data) -> {
            mPresenter.setFocusedDeviceInfoInWorkflow(data);
            if (mPresenter.isConnectedToDeviceWiFi()) {
                toggleLoadingViewState(true);
                mPresenter.connectToDevice(true);
            } else {
                mPresenter.bleAssistPermissionCheck(bleAssistScanBleWorkflow);
            }
        };

        onEditNameEventListener = (pos, data) -> {
            mInputDialog.setEditDefault(data.getName());
            mInputDialog.show();
            // The listener is set after show(), and a new one is set on each edit. Empty input
            // shows a toast and returns without dismissing; only a non-empty name closes the
            // dialog and is sent to the presenter.
            mInputDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
                final String newName = mInputDialog.getEditContent();
                if (TextUtils.isEmpty(newName)) {
                    ToastUtils.show(getString(R.string.menu_input_dialog_no_input));
                    return;
                }
                mInputDialog.dismiss();
                mPresenter.renameDevice(data, newName);
            });
        };

        onDeviceDeleteEventListener = (pos, data) -> {
            // The confirm listener is replaced on each delete, so it always captures the row just
            // chosen rather than an earlier one.
            mConfirmDialog.setOnConfirmListener(() -> mPresenter.deleteDevice(data));
            mConfirmDialog.show();
        };
    }

    /**
     * Same show-or-cancel helper as on the connection page; success, failure and wake-up paths all
     * pass false.
     */
    private void toggleLoadingViewState(boolean state) {
        if (state) {
            LoadingDialog.getInstance().show();
        } else {
            LoadingDialog.getInstance().cancel();
        }
    }
}
