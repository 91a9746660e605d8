/*
 * Wraps one untyped payload fixed at construction; readers must know its runtime type, such as a
 * List of BleInfo, and cast it themselves.
 */
package com.pelveren.open.android.assistlink.entity;

/**
 * A result that holds only for the moment it was taken, such as the list of cameras heard in one
 * scan window (a List of BleInfo).
 */
public class TimelinessData {

    private final Object data;

    public TimelinessData(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
