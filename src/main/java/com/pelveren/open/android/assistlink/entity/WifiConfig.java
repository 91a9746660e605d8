/*
 * Immutable triple of strings, fixed at construction and returned unchanged by the getters.
 * Nothing here validates them, so an empty password or a null BSSID reaches callers exactly as it
 * was passed in.
 */
package com.pelveren.open.android.assistlink.entity;

/**
 * The Wi-Fi network a camera opens: its SSID, its WPA2 password (empty for an open network) and the
 * BSSID of its access point.
 */
public class WifiConfig {

    private final String ssid;
    private final String password;
    private final String bssid;

    public WifiConfig(String ssid, String password, String bssid) {
        this.ssid = ssid;
        this.password = password;
        this.bssid = bssid;
    }

    public String getSSID() {
        return ssid;
    }

    public String getPassword() {
        return password;
    }

    public String getBSSID() {
        return bssid;
    }
}
