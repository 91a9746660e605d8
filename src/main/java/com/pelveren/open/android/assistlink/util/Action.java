/*
 * No-argument callback with a single method, so a lambda fits it.
 */
package com.pelveren.open.android.assistlink.util;

/**
 * A step with no result: the success callback of a check or of a Wi-Fi join, or a deferred
 * workflow step of the caller.
 */
public interface Action {
    void run();
}
