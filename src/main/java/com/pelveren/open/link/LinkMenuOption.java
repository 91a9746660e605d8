/*
 * Mutable serializable value whose equality and hash cover all three fields, null-safe through
 * Objects, so two options match only when name, display and extra all agree.
 */
package com.pelveren.open.link;

import java.io.Serializable;
import java.util.Objects;

/**
 * One value of a LinkMenu: name is what setMenuState takes, display the label shown, extra a
 * suffix or marker.
 */
public class LinkMenuOption implements Serializable {

    private String name;
    private String display;
    private String extra;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof also rejects null, so equals(null) returns false, and subclasses may compare
        // equal.
        if (!(o instanceof LinkMenuOption)) return false;
        LinkMenuOption that = (LinkMenuOption) o;
        return Objects.equals(name, that.name) && Objects.equals(display, that.display)
                && Objects.equals(extra, that.extra);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal options share a hash bucket;
        // changing a field after insertion into a HashSet or HashMap loses the entry.
        return Objects.hash(name, display, extra);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplay() {
        return display;
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
