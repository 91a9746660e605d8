/*
 * Keeps the in-memory list of saved devices in step with storage, and re-runs Bluetooth-assisted
 * Wi-Fi setup for one chosen device. loadDeviceList merges stored devices into mDeviceList, then
 * marks each device online from a BLE scan and connected by comparing SSIDs. The workflow methods
 * act on mCurrentDeviceInfo, which must be set with setFocusedDeviceInfoInWorkflow before scan,
 * BLE IO, Wi-Fi connect or isConnectedToDeviceWiFi, because they dereference it. The Action given
 * to the environment and permission checks is passed back to the view unchanged. Rename and delete
 * change both storage and the list, then tell the view.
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
import com.pelveren.lercenker.main.contract.DeviceList;
import com.pelveren.lercenker.model.DeviceManager;
import com.pelveren.lercenker.model.RxLinkSDK;
import com.pelveren.open.android.assistlink.AssistLink;
import com.pelveren.open.android.assistlink.entity.BleInfo;
import com.pelveren.open.android.assistlink.entity.WifiConfig;
import com.pelveren.open.android.assistlink.util.Action;
import com.pelveren.open.link.LinkResult;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.permissionx.guolindev.PermissionX;

public class DeviceListPresenter extends AbsPresenter<DeviceList.View> implements DeviceList.Presenter {
    /**
     * Used only to check whether Wi-Fi is enabled and to read the current SSID.
     */
    private WifiManager mWifiManager = null;
    //存储设备信息列表
    private final List<DeviceInfo> mDeviceList = new ArrayList<>();
    //存储设备信息
    private DeviceInfo mCurrentDeviceInfo = null;
    //计时
    private long mBleAssistTimer = 0;


    public DeviceListPresenter(@NonNull DeviceList.View view) {
        super(view);
        // The view must be an Activity for this cast to work.
        mWifiManager = (WifiManager) ((Activity) view).getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    public void bleAssistBleIO(BleInfo bleInfo) {
        mBleAssistTimer = System.currentTimeMillis();
        // The chosen scan result's name and MAC overwrite the focused device's BLE fields. The
        // device is marked online and the view refreshed before IO starts, and the error callback
        // does not clear that flag.
        mCurrentDeviceInfo.setBleName(bleInfo.getName());
        mCurrentDeviceInfo.setBleMac(bleInfo.getMac());

        //已保存设备列表设备状态改变 蓝牙在线
        mCurrentDeviceInfo.setOnline(true);
        getView().onDeviceStateChanged();

        // The IO result goes straight to the view, and the device info is not changed here.
        AssistLink.bleIO(bleInfo,
                data -> getView().onBleIOComplete(data),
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
                    // Elapsed time since the last bleAssistBleIO call.
                    Logger.d("assist link: cost %d %s", System.currentTimeMillis() - mBleAssistTimer, " ms");

                    // These Wi-Fi details change only the in-memory object; this method does not
                    // write them to storage.
                    mCurrentDeviceInfo.setWifiSSID(wifiConfig.getSSID());
                    mCurrentDeviceInfo.setWifiPwd(wifiConfig.getPassword());
                    mCurrentDeviceInfo.setWifiMac(wifiConfig.getBSSID());

                    //已保存设备列表设备状态改变 wifi在线
                    mCurrentDeviceInfo.setConnected(true);
                    getView().onDeviceStateChanged();

                    getView().onWiFiConnectComplete();
                },
                integer -> getView().onBleAssistWorkflowError(integer));
    }

    @Override
    public void bleAssistEnvCheck(Action action) {
        // The view gets the same Action back, which lets it continue the step it started.
        AssistLink.envCheck(
                () -> getView().onEnvCheckComplete(action),
                integer -> getView().onBleAssistWorkflowError(integer));
    }

    @Override
    public void bleAssistPermissionCheck(Action action) {
        // A denial sets the "first_apply_bluetooth_permission" flag, and once it is set, any later
        // check without the permission reports -4 without asking again.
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
                                getView().onPermissionCheckComplete(action, true);
                            } else {
                                //拒绝权限
                                SPUtil.getInstance().putBoolean("first_apply_bluetooth_permission", true);
                                getView().onBleAssistWorkflowError(-4);
                            }
                        });
            }
        } else {
            getView().onPermissionCheckComplete(action, false);
        }
    }

    @Override
    public void bleAssistScanBle() {
        AssistLink.scanBleList(
                data -> {
                    BleInfo findBleInfo = null;

                    // Only the MAC is compared here, and the first match is used; if there is no
                    // match, error -9 is reported.
                    for (BleInfo info : (List<BleInfo>) data.getData()) {
                        if (info.getMac().equals(mCurrentDeviceInfo.getBleMac())) {
                            findBleInfo = info;
                            break;
                        }
                    }

                    if (findBleInfo != null) {
                        getView().onBleScanComplete(findBleInfo);
                    } else {
                        getView().onBleAssistWorkflowError(-9);
                    }
                },
                integer -> getView().onBleAssistWorkflowError(integer));
    }

    @Override
    public void connectToDevice(boolean fromList) {
        if (fromList) {
            RxLinkSDK.configNetChannel();
        }

        // Connect, then time sync, and an error in either step goes to onConnectToDeviceFail.
        // Completion happens only when both succeed; unlike setup of a new device, nothing is
        // saved here.
        RxLinkSDK.connect()
                .flatMap((LinkResult<Void> result) -> {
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
                .doOnComplete(() -> getView().onConnectToDeviceSuccess())
                .doOnError(throwable -> getView().onConnectToDeviceFail())
                .as(bindLifecycle())
                .subscribe();
    }

    @Override
    public void deleteDevice(DeviceInfo deviceInfo) {
        // Removed from memory and from storage; the in-memory removal uses DeviceInfo equality.
        mDeviceList.remove(deviceInfo);
        DeviceManager.deleteDevice(deviceInfo);

        getView().onDeviceStateChanged();
    }

    @Override
    public DeviceInfo getFocusedDeviceInfoInWorkflow() {
        // Returns the same object, so the caller and this presenter change one shared instance.
        return mCurrentDeviceInfo;
    }

    @Override
    public boolean isConnectedToDeviceWiFi() {
        // A null SSID from the helper makes the equals check false, and Wi-Fi must also be enabled
        // for a true result.
        boolean wifiEnabled = mWifiManager.isWifiEnabled();
        String connectedWiFiSSID = getCurrentConnectedWiFiSSID();
        boolean result = mCurrentDeviceInfo.getWifiSSID().equals(connectedWiFiSSID);

        return wifiEnabled && result;
    }

    @Override
    public void loadDeviceList() {
        final List<DeviceInfo> deviceInfoList = DeviceManager.loadDeviceList();

        if (deviceInfoList != null && !deviceInfoList.isEmpty()) {
            // Merge step: entries no longer stored are dropped, and missing stored ones are
            // appended with their flags reset. Entries already present keep their identity and
            // flags. For example, memory [A,B] with storage [B,C] becomes [B,C], where C starts
            // offline and disconnected.
            Iterator<DeviceInfo> it = mDeviceList.listIterator();

            while (it.hasNext()) {
                DeviceInfo deviceInfo = it.next();
                if (!deviceInfoList.contains(deviceInfo)) {
                    it.remove();
                }
            }

            for (DeviceInfo deviceInfo : deviceInfoList) {
                if (!mDeviceList.contains(deviceInfo)) {
                    //新添加的设备 在线状态设为false
                    deviceInfo.setOnline(false);
                    deviceInfo.setConnected(false);
                    mDeviceList.add(deviceInfo);
                }
            }
        } else {
            // A null or empty stored list empties the in-memory list.
            mDeviceList.clear();
        }

        // The view gets the list at once, and the online and connected states arrive later through
        // onDeviceStateLoadComplete.
        getView().onDeviceListLoadComplete(mDeviceList);

        AssistLink.scanBleList(
                data -> {
                    final List<BleInfo> bleInfoList = (List<BleInfo>) data.getData();
                    String connectedWiFiSSID = getCurrentConnectedWiFiSSID();

                    // Connected means the stored SSID equals the phone's current SSID. Online is
                    // reset to false and set again only if a scanned entry matches by MAC or by
                    // name, so a device missing from this scan goes offline.
                    for (final DeviceInfo deviceInfo : mDeviceList) {
                        deviceInfo.setConnected(deviceInfo.getWifiSSID().equals(connectedWiFiSSID));
                        deviceInfo.setOnline(false);

                        for (BleInfo bleInfo : bleInfoList) {
                            if (deviceInfo.getBleMac().equals(bleInfo.getMac())
                                    || deviceInfo.getBleName().equals(bleInfo.getName())) {
                                deviceInfo.setOnline(true);
                                break;
                            }
                        }
                    }

                    getView().onDeviceStateLoadComplete();
                },
                integer -> {
                    // When the scan fails, only the connected state is refreshed and the online
                    // flags keep their earlier values.
                    String connectedWiFiSSID = getCurrentConnectedWiFiSSID();

                    for (final DeviceInfo deviceInfo : mDeviceList) {
                        deviceInfo.setConnected(deviceInfo.getWifiSSID().equals(connectedWiFiSSID));
                    }

                    getView().onDeviceStateLoadComplete();
                });
    }

    @Override
    public void renameDevice(DeviceInfo deviceInfo, String newName) {
        //保存新设备名字
        DeviceInfo newDeviceInfo = new DeviceInfo();
        newDeviceInfo.setName(newName);
        newDeviceInfo.setBleName(deviceInfo.getBleName());
        newDeviceInfo.setBleMac(deviceInfo.getBleMac());
        newDeviceInfo.setWifiSSID(deviceInfo.getWifiSSID());
        newDeviceInfo.setWifiPwd(deviceInfo.getWifiPwd());
        newDeviceInfo.setWifiMac(deviceInfo.getWifiMac());
        DeviceManager.updateDevice(deviceInfo, newDeviceInfo);

        //设置新名字更新列表
        deviceInfo.setName(newName);
        deviceInfo.setUpdateTime(System.currentTimeMillis());
        getView().onDeviceStateChanged();
    }

    @Override
    public void setFocusedDeviceInfoInWorkflow(DeviceInfo deviceInfo) {
        // Stores the reference itself; later workflow steps change this same object.
        mCurrentDeviceInfo = deviceInfo;
    }

    /**
     * Returns null when there is no connection info or the SSID is empty, and strips the double
     * quotes Android puts around SSIDs.
     */
    private String getCurrentConnectedWiFiSSID() {
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        if (wifiInfo == null || TextUtils.isEmpty(wifiInfo.getSSID())) {
            return null;
        }

        return wifiInfo.getSSID().replace("\"", "");
    }
}
