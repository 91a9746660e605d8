/*
 * Names a menu group and tags it with a GroupType. Equality and hashing combine name and type. The
 * public fields rightAnimStatus and type can be written directly, and rightAnimStatus plays no
 * part in identity.
 */
package com.pelveren.lercenker.common.entity;

import java.io.Serializable;

public class MenuGroup implements Serializable {

    public enum GroupType {
        VIDEO, PHOTO, IQ, DEVICE
    }

    private String name;
    /**
     * Public and mutable. It is excluded from equals, hashCode and toString.
     */
    public boolean rightAnimStatus;

    public GroupType type;

    /**
     * Leaves name and type null. Both must be assigned before equals or hashCode is called, since
     * both dereference them.
     */
    public MenuGroup() {}

    public MenuGroup(String name, GroupType type) {
        this.name = name;
        this.type = type;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof MenuGroup)) {
            return false;
        }

        MenuGroup menuGroup = (MenuGroup)obj;
        // The receiver's name must be non-null. The argument's name may be null, which simply
        // returns false.
        if (!this.name.equals(menuGroup.name)) {
            return false;
        }

        // Enum constants are singletons, so == is a full comparison, and two null types compare
        // equal.
        return this.type == menuGroup.type;

    }

    public String getName() {
        return name;
    }

    @Override
    public int hashCode() {
        // Combines both fields. For example, a group named "A" of type VIDEO hashes to
        // "A".hashCode() * 31 + VIDEO.hashCode(). A null name or type throws NullPointerException.
        return name.hashCode()*31 + type.hashCode();
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "MenuGroup{" +
                "name='" + name + '\'' +
                ", type=" + type +
                '}';
    }
}
