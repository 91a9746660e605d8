/*
 * Runs the add-device flow: tapping the BLE connect button starts a presenter chain of permission
 * check, environment check, BLE scan, BLE exchange, Wi-Fi join and device connect. Each presenter
 * step reports back through a Connection.View callback here, and that callback starts the next
 * step. The loading dialog and the status line track progress, and any failure hides both. Two
 * clickable phrases offer shortcuts: one opens the system Wi-Fi settings, the other connects to
 * the device straight away without BLE. Leaving the page goes to the device list if devices are
 * saved, otherwise to the home page.
 */
package com.pelveren.lercenker.main.view;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.pelveren.android.base.logger.Logger;
import com.pelveren.lercenker.R;
import com.pelveren.lercenker.base.BaseMVPActivity;
import com.pelveren.lercenker.common.dialog.BleListDialog;
import com.pelveren.lercenker.common.dialog.LoadingDialog;
import com.pelveren.lercenker.common.entity.DeviceInfo;
import com.pelveren.lercenker.common.util.OnItemClickListener;
import com.pelveren.lercenker.main.contract.Connection;
import com.pelveren.lercenker.main.presenter.ConnectionPresenter;
import com.pelveren.lercenker.model.DeviceManager;
import com.pelveren.open.android.assistlink.AssistLink;
import com.pelveren.open.android.assistlink.entity.BleData;
import com.pelveren.open.android.assistlink.entity.BleInfo;

import java.util.List;

import com.hjq.toast.ToastUtils;

public class ConnectionActivity extends BaseMVPActivity<Connection.View, ConnectionPresenter> implements Connection.View {
    private BleListDialog mBleListDialog = null;

    private LinearLayout mPermissionTipLl = null;
    private TextView mConnectionTipTv = null;
    private TextView mConnectionGoWiFiTv = null;
    private TextView mConnectionGoDeviceTv = null;

    /**
     * Final, so it is assigned in the instance initializer at the end of the class, which runs
     * before onCreate; the lambda reads mBleListDialog only when an item is clicked, and onCreate
     * has set it by then.
     */
    private final OnItemClickListener<BleInfo> onBleInfoListItemClickListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection);

        mPermissionTipLl = findViewById(R.id.grant_permissions_location_bluetooth_detail);
        mConnectionTipTv = findViewById(R.id.connection_tip_tv);
        mConnectionGoWiFiTv = findViewById(R.id.connection_go_wifi_tv);
        mConnectionGoDeviceTv = findViewById(R.id.connection_go_device_tv);


        // Builds the two tip lines whose trailing phrase is clickable, one for Wi-Fi settings and
        // one for a direct device connection.
        prepareGoWiFiTipText(mConnectionGoWiFiTv);
        prepareGoDeviceTipText(mConnectionGoDeviceTv);

        mBleListDialog = new BleListDialog(this);
        // Picking a device in the scan dialog hands it to onBleInfoListItemClickListener, which
        // continues the flow with the BLE exchange.
        mBleListDialog.getListAdapter().setOnItemClickListener(onBleInfoListItemClickListener);

        // Runs once per page creation, before any assist step; the error handler below logs code
        // -2 as "not prepared".
        AssistLink.prepare();
    }

    /**
     * Handles the back icon and the BLE connect button; clicks on any other id do nothing.
     */
    public void onViewClick(View view) {
        switch (view.getId()) {
            case R.id.connection_title_back_iv:
                doPageFinish();
                break;
            case R.id.connection_ble_connect_btn:
                // First step of the chain; the result comes back in onPermissionCheckComplete.
                mPresenter.bleAssistPermissionCheck();
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Hides the loading dialog whenever the page stops, so it does not stay up over whatever
        // screen is opened next.
        toggleLoadingViewState(false);
    }

    @Override
    public void onBackPressed() {
        doPageFinish();
    }

    /**
     * Both back paths end here: a null or empty saved list goes to HomeActivity, otherwise
     * DeviceListActivity opens with reload set to false so the list is not fetched again. In both
     * cases this page then finishes.
     */
    private void doPageFinish() {
        List<DeviceInfo> deviceList = DeviceManager.loadDeviceList();
        if (deviceList != null && !deviceList.isEmpty()) {
            DeviceListActivity.go(this, Intent.FLAG_ACTIVITY_CLEAR_TOP, false);
        } else {
            Intent intent = new Intent(this, HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finish();
    }

    @Override
    public void onPermissionCheckComplete(boolean available) {
        // The check result only decides whether a success toast is shown; the environment check
        // runs either way.
        if (available) {
            ToastUtils.show(getString(R.string.get_permission_success));
        }
        mPresenter.bleAssistEnvCheck();
    }

    @Override
    public void onEnvCheckComplete() {
        // The loading dialog first appears here and stays up until a scan choice, a result or an
        // error hides it.
        toggleLoadingViewState(true);
        showStatus(R.string.connect_ble_scaning);
        mPresenter.bleAssistScanBle();
    }

    @Override
    public void onBleScanComplete(List<BleInfo> scanResult) {
        // With several devices found, the loading dialog gives way to the picker and the flow
        // waits for the user. With one device, it is used at once and the loading dialog stays up.
        if (scanResult.size() > 1) {
            toggleLoadingViewState(false);
            showStatus(R.string.connect_ble_wait_user_select);
            mBleListDialog.setData(scanResult);
            mBleListDialog.show();
        } else {
            showStatus(R.string.connect_ble_io_executing);
            mPresenter.bleAssistBleIO(scanResult.get(0));
        }
    }

    @Override
    public void onBleIOComplete(BleData bleData) {
        // A wake-up-only result ends the flow here: there is no Wi-Fi info to join, so the user is
        // sent to the system Wi-Fi settings. Otherwise the Wi-Fi info from the BLE data is joined.
        if (bleData.isWakeupOnly()) {
            hideStatus();
            toggleLoadingViewState(false);
            ToastUtils.show(getString(R.string.connect_ble_success));
            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        } else {
            showStatus(R.string.connect_ble_wifi_connect_executing);
            mPresenter.bleAssistConnectWiFi(bleData.getWifiInfo());
        }
    }

    @Override
    public void onWiFiConnectComplete() {
        hideStatus();
        // The BLE path passes false here, while the direct-connect link passes true.
        mPresenter.connectToDevice(false);
    }

    @Override
    public void onConnectToDeviceSuccess() {
        hideStatus();
        toggleLoadingViewState(false);

        // When the phone is on the device's Wi-Fi, the link is dropped and the device list opens
        // with a reload. Otherwise the preview opens in mode 1 with no device info. Either way
        // this page finishes.
        if (mPresenter.isConnectedToDeviceWiFi()) {
            mPresenter.disconnectFromDevice();
            DeviceListActivity.go(this, Intent.FLAG_ACTIVITY_CLEAR_TOP, true);
        } else {
            PreviewActivity.go(this, 1, null);
        }

        finish();
    }

    @Override
    public void onConnectToDeviceFail() {
        hideStatus();
        toggleLoadingViewState(false);
        ToastUtils.show(getString(R.string.connect_fail));
    }

    @Override
    public void onBleAssistWorkflowError(int errno) {
        hideStatus();
        toggleLoadingViewState(false);
        // Codes -15, -14, -3, -2 and -1 are only logged. Codes -13 through -4 each show their own
        // toast. Any other value does nothing beyond the hiding done above.
        switch (errno) {
            case -15:
                Logger.e("assist link: internal error");
                break;
            case -14:
                Logger.w("assist link: task canceled");
                break;
            case -13:
                showToast(R.string.connect_ble_wifi_connect_fail);
                break;
            case -12:
                showToast(R.string.connect_ble_scan_wifi_fail);
                break;
            case -11:
                showToast(R.string.connect_ble_io_fail);
                break;
            case -10:
                showToast(R.string.connect_ble_connect_fail);
                break;
            case -9:
                showToast(R.string.connect_ble_scan_fail);
                break;
            case -8:
                showToast(R.string.connect_ble_fail_unopen_wifi);
                break;
            case -7:
                showToast(R.string.connect_ble_fail_unopen_gps);
                break;
            case -6:
                showToast(R.string.connect_ble_fail_unopen);
                break;
            case -5:
                showToast(R.string.connect_ble_fail_unsupport);
                break;
            case -4:
                showToast(R.string.grant_permission_location_tip);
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

    @Override
    public void showToast(@StringRes int resId) {
        ToastUtils.show(getString(resId));
    }

    @Override
    public void togglePermissionTipViewState(boolean state) {
        mPermissionTipLl.setVisibility(state ? View.VISIBLE : View.GONE);
    }

    @NonNull
    @Override
    protected ConnectionPresenter createPresenter() {
        return new ConnectionPresenter(this);
    }

    /**
     * Show or cancel the shared loading dialog; every success, failure and stop path above calls
     * this with false.
     */
    private void toggleLoadingViewState(boolean state) {
        if (state) {
            LoadingDialog.getInstance().show();
        } else {
            LoadingDialog.getInstance().cancel();
        }
    }

    private void prepareGoWiFiTipText(TextView goWiFiTextView) {
        String left = getResources().getString(R.string.connection_tips_connect_wifi);
        String goWiFi = getResources().getString(R.string.connection_connect_wifi);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        spannableStringBuilder.append(left);
        // The span covers only the appended phrase, so only that phrase reacts to taps.
        spannableStringBuilder.append(goWiFi, new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                // Sets the colour without calling super, so the phrase is tinted but not
                // underlined the way a default link would be.
                ds.setColor(getResources().getColor(R.color.colorCheckBoxActivated));
            }
        }, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        goWiFiTextView.setText(spannableStringBuilder);
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
        goWiFiTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void prepareGoDeviceTipText(TextView goDeviceTextView) {
        String left = getResources().getString(R.string.connection_tips);
        String goDevice = getResources().getString(R.string.connection_tips_jump_preview);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        spannableStringBuilder.append(left);
        spannableStringBuilder.append(goDevice, new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                // Skips the BLE steps and connects straight away; the result arrives in
                // onConnectToDeviceSuccess or onConnectToDeviceFail.
                toggleLoadingViewState(true);
                showStatus(R.string.connection_title);
                mPresenter.connectToDevice(true);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(getResources().getColor(R.color.colorCheckBoxActivated));
            }
        }, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        goDeviceTextView.setText(spannableStringBuilder);
        goDeviceTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void showStatus(int resId) {
        mConnectionTipTv.setVisibility(View.VISIBLE);
        mConnectionTipTv.setText(getString(resId));
    }

    private void hideStatus() {
        // INVISIBLE rather than GONE keeps the status line's space, so the layout does not shift
        // when it hides.
        mConnectionTipTv.setVisibility(View.INVISIBLE);
    }

    {
        // A picked device is handled like a single scan result, except that the dialog closes and
        // the loading dialog comes back first, because onBleScanComplete hid it before showing the
        // picker.
        onBleInfoListItemClickListener = (pos, data) -> {
            mBleListDialog.dismiss();
            toggleLoadingViewState(true);
            showStatus(R.string.connect_ble_io_executing);
            mPresenter.bleAssistBleIO(data);
        };
    }
}
