/*
 * An immutable value object: equals and hashCode both use mode and parent, so equal modes match as
 * map keys or in sets, and Serializable lets it travel in Intents and Bundles.
 */
package com.pelveren.lercenker.common.entity;

import java.io.Serializable;

/**
 * A camera work mode: mode is the number sent to the camera (0 photo, 1 video, 2 playback, or a
 * sub-mode such as 1015), parent the mode it belongs to (-1 for none). Equal by value.
 */
public class WorkMode implements Serializable {

    private final int mode;

    private final int parent;

    public WorkMode(int mode, int parent) {
        this.mode = mode;
        this.parent = parent;
    }

    public int getMode() {
        return mode;
    }

    public int getParent() {
        return parent;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof also accepts subclasses of WorkMode.
        if (!(o instanceof WorkMode)) {
            return false;
        }
        WorkMode other = (WorkMode) o;
        return mode == other.mode && parent == other.parent;
    }

    @Override
    public int hashCode() {
        // Mode 1015 with parent 1 hashes to 31 × 1015 + 1 = 31466.
        return 31 * mode + parent;
    }
}
