/*
 * Keeps the device list as a JSON array of DeviceInfo in SPUtil under the key "deice_list". Each
 * public static method is synchronized on the class and goes through the lazily created singleton.
 * Each one does a full read-modify-write: it loads and parses the stored array, changes the list,
 * and serializes it back. Matching in contains and remove uses DeviceInfo's own equals.
 */
package com.pelveren.lercenker.model;

import android.text.TextUtils;

import com.pelveren.lercenker.common.entity.DeviceInfo;
import com.pelveren.lercenker.common.util.SPUtil;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 设备管理器，用于管理已添加的设备
 */
public class DeviceManager {
    /**
     * volatile lets the double-checked creation in getInstance publish a fully built object to
     * other threads.
     */
    private volatile static DeviceManager instance;
    private final Gson gson = new Gson();

    private DeviceManager() {

    }

    public static synchronized void addNewDevice(DeviceInfo deviceInfo) {
        DeviceManager.getInstance().addNewDeviceI(deviceInfo);
    }

    public static synchronized void deleteDevice(DeviceInfo deviceInfo) {
        DeviceManager.getInstance().deleteDeviceI(deviceInfo);
    }

    private static DeviceManager getInstance() {
        if (instance == null) {
            synchronized (DeviceManager.class) {
                if (instance == null) {
                    instance = new DeviceManager();
                }
            }
        }
        return instance;
    }

    /**
     * 获取所有已添加的设备
     *
     * @return 所有已添加的设备
     */
    public static synchronized List<DeviceInfo> loadDeviceList() {
        return DeviceManager.getInstance().loadDeviceListI();
    }

    public static synchronized void updateDevice(DeviceInfo oldDeviceInfo, DeviceInfo newDeviceInfo) {
        DeviceManager.getInstance().updateDeviceI(oldDeviceInfo, newDeviceInfo);
    }

    private void addNewDeviceI(DeviceInfo deviceInfo) {
        List<DeviceInfo> deviceList = loadDeviceListI();
        if (deviceList == null) {
            deviceList = new ArrayList<>();
        }
        // A device equal to one already stored is ignored and keeps its original timestamps.
        if (!deviceList.contains(deviceInfo)) {
            long now = System.currentTimeMillis();
            deviceInfo.setUpdateTime(now);
            deviceInfo.setCreateTime(now);
            deviceList.add(deviceInfo);
            saveDeviceListI(deviceList);
        }
    }

    private void deleteDeviceI(DeviceInfo deviceInfo) {
        List<DeviceInfo> deviceList = loadDeviceListI();
        if (deviceList == null) {
            deviceList = new ArrayList<>();
        }
        // Saves even when nothing matched; with no stored list this writes an empty JSON array.
        deviceList.remove(deviceInfo);
        saveDeviceListI(deviceList);
    }

    /**
     * 获取所有已添加的设备
     *
     * @return 所有已添加的设备
     */
    private List<DeviceInfo> loadDeviceListI() {
        String deviceJsonFromSP = SPUtil.getInstance().getString("deice_list");
        if (TextUtils.isEmpty(deviceJsonFromSP)) {
            // Callers of loadDeviceList get null, not an empty list, when nothing is stored or the
            // stored array is empty.
            return null;
        }
        DeviceInfo[] deviceArray = gson.fromJson(deviceJsonFromSP, DeviceInfo[].class);
        if (deviceArray == null || deviceArray.length == 0) {
            return null;
        }
        // Copied into an ArrayList because Arrays.asList is fixed-size, and the add and remove
        // calls above would throw UnsupportedOperationException on it.
        return new ArrayList<>(Arrays.asList(deviceArray));
    }

    /**
     * 将所有已添加的设备保存到本地
     *
     * @param deviceInfos 所有已添加的设备
     */
    private void saveDeviceListI(List<DeviceInfo> deviceInfos) {
        if (deviceInfos == null) {
            return;
        }
        String deviceListJson = gson.toJson(deviceInfos);
        SPUtil.getInstance().putString("deice_list", deviceListJson);
    }

    private void updateDeviceI(DeviceInfo oldDeviceInfo, DeviceInfo newDeviceInfo) {
        List<DeviceInfo> deviceList = loadDeviceListI();
        if (deviceList == null) {
            deviceList = new ArrayList<>();
        }
        // If oldDeviceInfo is not stored, nothing is removed but newDeviceInfo is still appended.
        // An updated device always moves to the end of the list.
        deviceList.remove(oldDeviceInfo);
        newDeviceInfo.setCreateTime(oldDeviceInfo.getCreateTime());
        newDeviceInfo.setUpdateTime(System.currentTimeMillis());
        deviceList.add(newDeviceInfo);
        saveDeviceListI(deviceList);
    }
}
