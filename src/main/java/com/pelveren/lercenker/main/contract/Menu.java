/*
 * Contract for a device settings screen. The view receives the grouped menu list as adapter item
 * data, updates to single menu entries, a loading indicator toggle and toast ids. The presenter
 * changes individual settings, among them storage format and space, system reset, video length,
 * camera name, Wi-Fi credentials, monitoring periods and PIR timings.
 */
package com.pelveren.lercenker.main.contract;

import com.pelveren.lercenker.adapter.ExpandableBaseAdapter;
import com.pelveren.lercenker.common.entity.MenuChild;
import com.pelveren.lercenker.common.entity.MenuGroup;
import com.pelveren.open.link.LinkMenu;

import java.util.List;

public interface Menu {
    interface View {
        void onMenuListChanged(List<ExpandableBaseAdapter.ItemData<MenuGroup, MenuChild>> groupList);

        void onMenuStateChanged(LinkMenu linkMenu);

        void toggleLoadingViewState(boolean isShow);

        void showToast(int strId);
    }

    interface Presenter {
        void setMenuState(LinkMenu linkMenu, int checkedItemIndex);

        void formatStorage(int storageType);

        void systemReset();

        void getStorageSpace(int storageType);

        void setVideoLength(int videoLength);

        void setCameraName(String cameraName);

        void setWiFiSSID(String wifiSSID);

        void setWiFiPassphrase(String wifiPassphrase);

        void setMonitorPeriod(int inputTimeSegmentIndex, String newStartTime, String newEndTime);

        void setPIRInterval(int newSecond, String timeFormat);

        void setPIRTimeLapseTime(int newSecond, String timeFormat);
    }
}
