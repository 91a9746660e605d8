/*
 * Contract between a screen and its presenter for joining a device's Wi-Fi, directly or through a
 * BLE-assisted workflow of permission check, environment check, BLE scan, Wi-Fi connection and BLE
 * data exchange. Each presenter step has a matching view callback for its result, and a failure in
 * the assisted workflow reaches the view as an int error code.
 */
package com.pelveren.lercenker.main.contract;

import com.pelveren.open.android.assistlink.entity.BleData;
import com.pelveren.open.android.assistlink.entity.BleInfo;
import com.pelveren.open.android.assistlink.entity.WifiConfig;

import java.util.List;

public interface Connection {
    interface View {
        void onConnectToDeviceSuccess();

        void onConnectToDeviceFail();

        void onPermissionCheckComplete(boolean authorized);

        void onEnvCheckComplete();

        void onBleScanComplete(List<BleInfo> bleInfoList);

        void onWiFiConnectComplete();

        void onBleIOComplete(BleData bleData);

        void onBleAssistWorkflowError(int errCode);

        void showToast(int strId);

        void togglePermissionTipViewState(boolean isShow);
    }

    interface Presenter {
        void connectToDevice(boolean isFirstConnection);

        void disconnectFromDevice();

        boolean isConnectedToDeviceWiFi();

        void bleAssistPermissionCheck();

        void bleAssistEnvCheck();

        void bleAssistScanBle();

        void bleAssistConnectWiFi(WifiConfig wifiConfig);

        void bleAssistBleIO(BleInfo bleInfo);

        void bleAssistCancel();
    }
}
