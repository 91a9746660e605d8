/*
 * Mutable serializable pair of longs with plain accessors. Both read 0 until set, and nothing
 * checks that free stays at or below total.
 */
package com.pelveren.open.link;

import java.io.Serializable;

/**
 * Free and total space of one storage, in bytes.
 */
public class LinkSpace implements Serializable {

    private long free;
    private long total;

    public long getFree() {
        return free;
    }

    public void setFree(long free) {
        this.free = free;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }
}
