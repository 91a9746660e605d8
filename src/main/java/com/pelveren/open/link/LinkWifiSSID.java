/*
 * Value holder pairing an SSID with an extra string, compared and hashed on both fields, with null
 * allowed in either.
 */
package com.pelveren.open.link;

import java.io.Serializable;
import java.util.Objects;

@SuppressWarnings("unused")
public class LinkWifiSSID implements Serializable {

    private String SSID;
    private String expand;

    @Override
    public boolean equals(Object o) {

        if (this == o) return true;

        if (!(o instanceof LinkWifiSSID)) return false;

        LinkWifiSSID that = (LinkWifiSSID) o;

        if (!Objects.equals(SSID, that.SSID)) return false;
        return Objects.equals(expand, that.expand);
    }

    public String getExpand() {
        return expand;
    }

    public String getSSID() {
        return SSID;
    }

    @Override
    public int hashCode() {

        // A null field counts as 0, so a holder with both fields null hashes to 0; otherwise the
        // result is 31 × SSID hash + expand hash.
        int result = SSID != null ? SSID.hashCode() : 0;
        result = 31 * result + (expand != null ? expand.hashCode() : 0);
        return result;
    }

    public void setExpand(String expand) {
        this.expand = expand;
    }

    public void setSSID(String SSID) {
        this.SSID = SSID;
    }

    @Override
    public String toString() {

        return "LinkWifiSSID{" +
                "SSID='" + SSID + '\'' +
                ", expand='" + expand + '\'' +
                '}';
    }
}
