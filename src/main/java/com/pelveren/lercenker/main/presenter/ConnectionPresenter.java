/*
 * Drives the Bluetooth-assisted Wi-Fi setup of a new device, then the link connection to it, and
 * reports every step to the view through its callbacks. The view runs the steps in this order:
 * permission check, environment check, a BLE scan that hides already saved devices, BLE IO, Wi-Fi
 * connect, and finally connectToDevice. mCurrentDeviceInfo carries state between the steps. BLE IO
 * fills in its name and MAC, and the Wi-Fi step adds the SSID, password and BSSID. connectToDevice
 * saves the device only if the phone's current SSID matches the recorded one. mBleAssistTimer
 * measures the time from BLE IO to Wi-Fi success, and every failure reaches the view as an int
 * code through onBleAssistWorkflowError.
 */
package com.pelveren.lercenker.main.presenter;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.pelveren.android.base.logger.Logger;
import com.pelveren.android.common.mvp.AbsPresenter;
import com.pelveren.lercenker.common.entity.DeviceInfo;
import com.pelveren.lercenker.common.util.LinkSDKUtil;
import com.pelveren.lercenker.common.util.PermissionUtil;
import com.pelveren.lercenker.common.util.SPUtil;
import com.pelveren.lercenker.main.contract.Connection;
import com.pelveren.lercenker.model.DeviceManager;
import com.pelveren.lercenker.model.RxLinkSDK;
import com.pelveren.open.android.assistlink.AssistLink;
import com.pelveren.open.android.assistlink.entity.BleInfo;
import com.pelveren.open.android.assistlink.entity.WifiConfig;
import com.pelveren.open.link.LinkResult;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;

import com.permissionx.guolindev.PermissionX;

public class ConnectionPresenter extends AbsPresenter<Connection.View> implements Connection.Presenter {
    /**
     * Used only to read the SSID of the phone's current Wi-Fi connection.
     */
    private WifiManager mWifiManager = null;
    //存储设备信息
    private DeviceInfo mCurrentDeviceInfo = null;
    //计时
    private long mBleAssistTimer = 0;


    public ConnectionPresenter(@NonNull Connection.View view) {
        super(view);

        // The view must be an Activity for this cast to work, and the service is taken from its
        // application context.
        mWifiManager = (WifiManager) ((Activity) view).getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    public void bleAssistBleIO(BleInfo bleInfo) {
        // The start time is read back in the Wi-Fi success callback to log the elapsed
        // milliseconds.
        mBleAssistTimer = System.currentTimeMillis();

        AssistLink.bleIO(bleInfo,
                data -> {
                    // A wakeup-only result drops the device info. After that the Wi-Fi step
                    // records nothing, and isConnectedToDeviceWiFi returns false, so the device is
                    // never saved.
                    if (data.isWakeupOnly()) {
                        mCurrentDeviceInfo = null;
                    } else {
                        // An existing object is reused, so a repeated BLE IO overwrites only the
                        // name fields and keeps any Wi-Fi fields recorded earlier.
                        if (mCurrentDeviceInfo == null) {
                            mCurrentDeviceInfo = new DeviceInfo();
                        }

                        // The display name starts out equal to the BLE name.
                        mCurrentDeviceInfo.setName(bleInfo.getName());
                        mCurrentDeviceInfo.setBleName(bleInfo.getName());
                        mCurrentDeviceInfo.setBleMac(bleInfo.getMac());
                    }
                    getView().onBleIOComplete(data);
                },
                integer -> getView().onBleAssistWorkflowError(integer));
    }

    @Override
    public void bleAssistCancel() {
        AssistLink.cancel();
    }

    @Override
    public void bleAssistConnectWiFi(WifiConfig wifiConfig) {
        AssistLink.connectToWifi(wifiConfig,
                () -> {
                    Logger.d("assist link: cost %d %s", System.currentTimeMillis() - mBleAssistTimer, "ms");

                    // The info is null when BLE IO never ran or returned wakeup-only; in that case
                    // the Wi-Fi details are dropped, but the view is still told the step
                    // completed.
                    if (mCurrentDeviceInfo != null) {
                        mCurrentDeviceInfo.setWifiSSID(wifiConfig.getSSID());
                        mCurrentDeviceInfo.setWifiPwd(wifiConfig.getPassword());
                        mCurrentDeviceInfo.setWifiMac(wifiConfig.getBSSID());
                    }

                    getView().onWiFiConnectComplete();
                },
                integer -> getView().onBleAssistWorkflowError(integer));
    }

    @Override
    public void bleAssistEnvCheck() {
        AssistLink.envCheck(
                () -> getView().onEnvCheckComplete(),
                integer -> getView().onBleAssistWorkflowError(integer));
    }

    @Override
    public void bleAssistPermissionCheck() {
        // A denial sets the "first_apply_bluetooth_permission" flag. Once it is set, any later
        // check without the permission reports -4 straight away and does not ask again. The tip
        // view is shown only while the system request is open.
        if (!PermissionUtil.hasBluetoothPermission((Activity) getView())) {
            if (SPUtil.getInstance().getBoolean("first_apply_bluetooth_permission")) {
                getView().onBleAssistWorkflowError(-4);
            } else {
                getView().togglePermissionTipViewState(true);

                PermissionX.init((FragmentActivity) getView())
                        .permissions(PermissionUtil.getBluetoothNeedPermissions())
                        .request((boolean allGranted, List<String> grantedList, List<String> deniedList) -> {
                            getView().togglePermissionTipViewState(false);

                            if (allGranted) {
                                // The boolean is true when the permission was granted just now and
                                // false when it was already held.
                                getView().onPermissionCheckComplete(true);
                            } else {
                                //拒绝权限
                                SPUtil.getInstance().putBoolean("first_apply_bluetooth_permission", true);
                                getView().onBleAssistWorkflowError(-4);
                            }
                        });
            }
        } else {
            getView().onPermissionCheckComplete(false);
        }
    }

    @Override
    public void bleAssistScanBle() {
        AssistLink.scanBleList(
                timelinessData -> {
                    // Unchecked cast: the scan data is assumed to be a List<BleInfo>.
                    List<BleInfo> bleInfoList = (List<BleInfo>) timelinessData.getData();
                    if (bleInfoList != null && !bleInfoList.isEmpty()) {
                        // Filtering removes entries from the list in place. For example, 3 scanned
                        // devices with 2 of them saved leave 1 for the view, but if all 3 are
                        // saved the result is error -9, the same as an empty scan.
                        filterUnsavedBleList(bleInfoList);

                        if (bleInfoList.isEmpty()) {
                            getView().onBleAssistWorkflowError(-9);
                        } else {
                            getView().onBleScanComplete(bleInfoList);
                        }
                    } else {
                        getView().onBleAssistWorkflowError(-9);
                    }
                },
                integer -> getView().onBleAssistWorkflowError(integer));
    }

    @Override
    public void connectToDevice(boolean fromList) {
        // Only the from-list path configures the net channel before connecting.
        if (fromList) {
            RxLinkSDK.configNetChannel();
        }

        // Connect, then time sync, and any error result in either step becomes a stream error. The
        // last step emits nothing, so doOnComplete runs only when both steps succeed. The
        // subscription is disposed with the view's lifecycle.
        RxLinkSDK.connect()
                .flatMap(
                        (LinkResult<Void> result) -> {
                            if (LinkSDKUtil.hasError(result)) {
                                return LinkSDKUtil.throwError(result);
                            }
                            return RxLinkSDK.timeSync();
                        })
                .flatMap(result -> {
                    if (LinkSDKUtil.hasError(result)) {
                        return LinkSDKUtil.throwError(result);
                    }
                    return Observable.empty();
                })
                .doOnComplete(() -> {
                    // Success is reported to the view either way, but the device is saved only
                    // when the phone is on the recorded SSID.
                    if (isConnectedToDeviceWiFi()) {
                        //连接成功 保存设备信息
                        DeviceManager.addNewDevice(mCurrentDeviceInfo);
                    }

                    getView().onConnectToDeviceSuccess();
                })
                .doOnError(throwable -> getView().onConnectToDeviceFail())
                .as(bindLifecycle())
                .subscribe();
    }

    @Override
    public void disconnectFromDevice() {
        RxLinkSDK.disconnect();
    }

    @Override
    public boolean isConnectedToDeviceWiFi() {
        String connectedWiFiSSID = getCurrentConnectedWiFiSSID();

        return mCurrentDeviceInfo != null
                && !TextUtils.isEmpty(connectedWiFiSSID)
                && mCurrentDeviceInfo.getWifiSSID().equals(connectedWiFiSSID);
    }


    /**
     * Returns null when there is no connection info or the SSID is empty. Android reports SSIDs
     * wrapped in double quotes, so they are stripped; for example "\"Home\"" becomes Home.
     */
    private String getCurrentConnectedWiFiSSID() {
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        if (wifiInfo == null || TextUtils.isEmpty(wifiInfo.getSSID())) {
            return null;
        }

        return wifiInfo.getSSID().replace("\"", "");
    }

    /**
     * 过滤已保存的设备 根据BLE名字和MAC判断
     */
    private void filterUnsavedBleList(List<BleInfo> bleInfoList) {
        // A scanned entry counts as saved only when both its BLE name and its MAC match a stored
        // device.
        final List<DeviceInfo> deviceInfoList = DeviceManager.loadDeviceList();

        //无已保存设备 不过滤
        if (deviceInfoList == null || deviceInfoList.isEmpty()) {
            // With no saved devices the list is left unchanged.
            return;
        }

        // Matches are collected first and removed after the loop, because removing entries while
        // iterating over the list would throw.
        List<BleInfo> savedList = new ArrayList<>();

        for (BleInfo bleInfo : bleInfoList) {
            for (DeviceInfo deviceInfo : deviceInfoList) {
                if (bleInfo.getName().equals(deviceInfo.getBleName())
                        && bleInfo.getMac().equals(deviceInfo.getBleMac())) {
                    Logger.d("find saved ble name: %s, mac: %s", bleInfo.getName(), bleInfo.getMac());
                    savedList.add(bleInfo);
                    // Stops at the first match so that each scanned entry is added once.
                    break;
                }
            }
        }

        bleInfoList.removeAll(savedList);
    }
}
