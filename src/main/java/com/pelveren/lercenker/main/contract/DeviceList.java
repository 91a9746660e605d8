/*
 * Contract for a device list screen whose presenter loads, renames and deletes DeviceInfo entries
 * and runs the same BLE-assisted connection steps as the Connection contract. Unlike Connection,
 * the permission and environment checks take an Action, and the view's completion callbacks
 * receive that Action back with the result. Scan results arrive one BleInfo per callback rather
 * than as a list.
 */
package com.pelveren.lercenker.main.contract;

import com.pelveren.lercenker.common.entity.DeviceInfo;
import com.pelveren.open.android.assistlink.entity.BleData;
import com.pelveren.open.android.assistlink.entity.BleInfo;
import com.pelveren.open.android.assistlink.entity.WifiConfig;
import com.pelveren.open.android.assistlink.util.Action;

import java.util.List;

public interface DeviceList {
    interface View {
        void onDeviceListLoadComplete(List<DeviceInfo> deviceInfoList);

        void onDeviceStateLoadComplete();

        void onDeviceStateChanged();

        void onConnectToDeviceSuccess();

        void onConnectToDeviceFail();

        void togglePermissionTipViewState(boolean isShow);

        void onPermissionCheckComplete(Action action, boolean authorized);

        void onEnvCheckComplete(Action action);

        void onBleScanComplete(BleInfo bleInfo);

        void onWiFiConnectComplete();

        void onBleIOComplete(BleData bleData);

        void onBleAssistWorkflowError(int errCode);
    }

    interface Presenter {
        void loadDeviceList();

        void connectToDevice(boolean executeCompleteAction);

        boolean isConnectedToDeviceWiFi();

        void bleAssistPermissionCheck(Action action);

        void bleAssistEnvCheck(Action action);

        void bleAssistScanBle();

        void bleAssistConnectWiFi(WifiConfig wifiConfig);

        void bleAssistBleIO(BleInfo bleInfo);

        void bleAssistCancel();

        /**
         * Getter and setter for the single DeviceInfo that the current workflow targets.
         */
        DeviceInfo getFocusedDeviceInfoInWorkflow();

        void setFocusedDeviceInfoInWorkflow(DeviceInfo deviceInfo);

        void renameDevice(DeviceInfo deviceInfo, String newName);

        void deleteDevice(DeviceInfo deviceInfo);
    }
}
