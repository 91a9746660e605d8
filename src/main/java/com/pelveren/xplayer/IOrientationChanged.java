/*
 * Listener with two methods, so implementers handle both directions and no lambda fits it.
 */
package com.pelveren.xplayer;

/**
 * Told when the screen turns to landscape or back to portrait.
 */
public interface IOrientationChanged {

    void onLandscapeOrientation();

    void onPortraitOrientation();
}
