/*
 * Immutable pair of strings, set once in the constructor and returned as passed, with no parsing
 * or checks, so either may be null.
 */
package com.pelveren.open.android.assistlink.entity;

/**
 * A camera heard in a BLE scan: the name it advertises and its Bluetooth MAC address.
 */
public class BleInfo {

    private final String name;
    private final String mac;

    public BleInfo(String name, String mac) {
        this.name = name;
        this.mac = mac;
    }

    public String getName() {
        return name;
    }

    public String getMac() {
        return mac;
    }
}
