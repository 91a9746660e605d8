/*
 * Mutable serializable pairing of an int work mode with its stream URL. mode reads 0 and url null
 * until set, with no checks.
 */
package com.pelveren.open.link;

import java.io.Serializable;

/**
 * The live stream of one work mode.
 */
public class LinkStreamUrl implements Serializable {

    private int mode;
    private String url;

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
