/*
 * Both values are fixed at construction and taken as given: nothing ties wifiInfo to wakeupOnly,
 * so readers check isWakeupOnly() before they use getWifiInfo().
 */
package com.pelveren.open.android.assistlink.entity;

/**
 * What a camera answered in the BLE exchange: its Wi-Fi configuration, or nothing when it only
 * woke its Wi-Fi (the user then joins that network by hand).
 */
public class BleData {

    private final boolean wakeupOnly;
    private final WifiConfig wifiInfo;

    public BleData(boolean wakeupOnly, WifiConfig wifiInfo) {
        this.wakeupOnly = wakeupOnly;
        this.wifiInfo = wifiInfo;
    }

    public boolean isWakeupOnly() {
        return wakeupOnly;
    }

    /**
     * Null when isWakeupOnly() is true.
     */
    public WifiConfig getWifiInfo() {
        return wifiInfo;
    }
}
