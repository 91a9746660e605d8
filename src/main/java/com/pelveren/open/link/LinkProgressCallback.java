/*
 * One method taking four doubles, so a lambda can stand for it.
 */
package com.pelveren.open.link;

/**
 * Progress reported by the native side, delivered on Link's handler thread.
 */
public interface LinkProgressCallback {

    void onProgress(double major, double minor, double power, double min);
}
