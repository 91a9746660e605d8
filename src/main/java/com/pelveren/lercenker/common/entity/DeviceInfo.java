/*
 * Holds one device's names, BLE and Wi-Fi identifiers, Wi-Fi credentials, online and connected
 * flags, and two timestamps as a serializable bean. Only bleMac and wifiMac count toward equals
 * and hashCode. Two instances that differ only in name, flags, credentials or times therefore
 * compare equal and hash alike.
 */
package com.pelveren.lercenker.common.entity;

import java.io.Serializable;
import java.util.Objects;

/**
 * 配对设备信息
 *
 */
public class DeviceInfo implements Serializable {
    // device name
    private String name;

    // ble name
    private String bleName;

    // ble mac
    private String bleMac;

    // wifi ssid
    private String wifiSSID;

    // wifi password
    private String wifiPwd;

    // device wifi mac
    private String wifiMac;

    // device online
    private boolean online = false;

    // client connected
    private boolean connected = false;

    // update time
    private long updateTime;

    // create time
    private long createTime;

    /**
     * bleMac must be set on the receiver before comparing, because it is dereferenced directly and
     * a null throws NullPointerException. A null bleMac on the argument only makes String.equals
     * return false.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DeviceInfo)) {
            return false;
        }
        DeviceInfo deviceInfo = (DeviceInfo)obj;
        // if ble mac not equals, not same device
        if (!this.bleMac.equals(deviceInfo.bleMac)) {
            return false;
        }

        // Objects.equals treats two null wifiMacs as equal. A device known only by its BLE MAC
        // therefore matches another BLE-only record with the same bleMac.
        return Objects.equals(this.wifiMac, deviceInfo.wifiMac);
    }

    public String getBleMac() {
        return bleMac;
    }

    public String getBleName() {
        return bleName;
    }

    public long getCreateTime() {
        return createTime;
    }

    public String getName() {
        return name;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public String getWifiMac() {
        return wifiMac;
    }

    public String getWifiPwd() {
        return wifiPwd;
    }

    public String getWifiSSID() {
        return wifiSSID;
    }

    /**
     * Uses the same two fields as equals, so equal objects always share a hash. For example, with
     * wifiMac null the result is bleMac.hashCode() * 31 + 0. As in equals, a null bleMac throws.
     */
    @Override
    public int hashCode() {
        int hashcode = 0;
        hashcode = bleMac.hashCode();
        hashcode = hashcode*31 + (wifiMac != null ? wifiMac.hashCode() : 0);
        return hashcode;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isOnline() {
        return online;
    }

    public void setBleMac(String bleMac) {
        this.bleMac = bleMac;
    }

    public void setBleName(String bleName) {
        this.bleName = bleName;
    }

    /**
     * connected and online both start false and change only through these setters. Neither affects
     * equality.
     */
    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public void setWifiMac(String wifiMac) {
        this.wifiMac = wifiMac;
    }

    public void setWifiPwd(String wifiPwd) {
        this.wifiPwd = wifiPwd;
    }

    public void setWifiSSID(String wifiSSID) {
        this.wifiSSID = wifiSSID;
    }

    /**
     * Prints every field, including wifiPwd, in declaration order.
     */
    @Override
    public String toString() {
        return "DeviceInfo{" +
                "name='" + name + '\'' +
                ", bleName='" + bleName + '\'' +
                ", bleMac='" + bleMac + '\'' +
                ", wifiSSID='" + wifiSSID + '\'' +
                ", wifiPwd='" + wifiPwd + '\'' +
                ", wifiMac='" + wifiMac + '\'' +
                ", online=" + online +
                ", connected=" + connected +
                ", updateTime=" + updateTime +
                ", createTime=" + createTime +
                '}';
    }
}
