/*
 * Contract for the live preview screen of a connected camera. The presenter holds the current
 * device and work mode, starts capture or recording, and toggles the IR LED, microphone and
 * picture-in-picture style. Raw device notifications, each a message id with a string parameter,
 * go in through processDeviceNotification. The view exposes callbacks for recording, battery,
 * resolution, storage, error, stream reload and disconnect changes.
 */
package com.pelveren.lercenker.main.contract;

import com.pelveren.lercenker.common.entity.DeviceInfo;
import com.pelveren.lercenker.common.entity.WorkMode;

import java.util.List;

public interface Preview {
    interface View {
        void goMediaFilePage();

        void showToast(int strId);

        void onWorkModeListInitialized(List<WorkMode> workModeList);

        void onWorkModeChanged(WorkMode workMode);

        /**
         * The two flags tell the view separately whether to start its recording timer and whether
         * to stop it.
         */
        void onVideoRecStateChanged(boolean needStartRecordTimer, boolean needStopRecordTimer);

        void onRecTimeChanged(int recTime);

        void onBatteryStateChanged(int batteryState);

        void onResolutionValueChanged(String resolutionValue);

        void onIRLedStateChanged(int irLedState);

        void onMicStateChanged(int micState);

        void onPIPStyleStateChanged(int pipStyleState);

        void onTimerPhotoStateChanged(boolean needStartPhotoTimer);

        void onLiveStreamNeedReload(String liveStreamUrl);

        /**
         * The error arrives paired with a module id, so the view can tell which part of the device
         * reported it.
         */
        void onDeviceErrorState(int modId, int errorState);

        void onDeviceDisconnected();

        void onStorageStateChanged(int storageState);

        void toggleLoadingViewState(boolean isShow);
    }

    interface Presenter {
        DeviceInfo getCurrentDeviceInfo();

        void saveDevice(DeviceInfo deviceInfo);

        WorkMode getCurrentWorkMode();

        void changeWorkMode(WorkMode workMode, boolean needSetting);

        void captureOrRecord();

        void captureWhenRecording();

        void markCurrentWorkMode(int modeValue);

        void setIRLedState();

        int getFps();

        void filterResolutionAndFPS();

        void reloadLiveStream();

        boolean isRecording();

        long getLoopRecInterval();

        void setMicState();

        void setPIPStyleState();

        boolean isTimerPhoto();

        boolean isMultipleStorageSupported();

        void processDeviceNotification(int msgId, String param);

        void checkStorageState();

        long getTimeLapseRecValue();
    }
}
