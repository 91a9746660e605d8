/*
 * Log tag string shared by the app.
 */
package com.pelveren.lercenker.common.constant;

public interface Tag {
    String TAG = "TrailHunter";
}
