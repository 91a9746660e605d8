/*
 * Base activity for presenter-backed screens that ties three shared concerns to the Android
 * lifecycle. onCreate registers a local broadcast receiver whose app-open flag switches the Link
 * heartbeat on or off, and onDestroy unregisters it. The loading dialog is initialised on create
 * and on start, and released on destroy. Orientation changes, whether reported through
 * onConfigurationChanged or checked on demand, toggle the window's fullscreen flag: landscape sets
 * it and portrait clears it.
 */
package com.pelveren.lercenker.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelveren.android.common.mvp.AbsMVPActivity;
import com.pelveren.android.common.mvp.AbsPresenter;
import com.pelveren.lercenker.common.dialog.LoadingDialog;
import com.pelveren.lercenker.common.util.MultiLanguageUtil;
import com.pelveren.open.link.Link;
import com.pelveren.xplayer.IOrientationChanged;

public abstract class BaseMVPActivity<V, P extends AbsPresenter<V>> extends AbsMVPActivity<V, P> implements IOrientationChanged {

    /**
     * Kept so the same receiver instance can be unregistered later; null means nothing is
     * registered.
     */
    private BroadcastReceiver mAppLifecycleReceiver = null;

    /**
     * Builds the receiver on the first call. On later calls it unregisters the existing one first,
     * so the receiver is never registered twice with LocalBroadcastManager.
     */
    private void registerAppLifecycleReceiver() {
        if (mAppLifecycleReceiver == null) {
            mAppLifecycleReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A broadcast without the extra counts as closed, so the heartbeat is turned
                    // off.
                    boolean isOpen = intent.getBooleanExtra("extra_app_state", false);
                    onAppLifecycleChanged(isOpen);
                }
            };
        } else {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mAppLifecycleReceiver);
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("application_lifecycle_changed");
        LocalBroadcastManager.getInstance(this).registerReceiver(mAppLifecycleReceiver, filter);
    }

    /**
     * Clearing the field lets a later register call build a fresh receiver.
     */
    private void unregisterAppLifecycleReceiver() {
        if (mAppLifecycleReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mAppLifecycleReceiver);
            mAppLifecycleReceiver = null;
        }
    }

    /**
     * Reads the current configuration rather than waiting for a change, so a subclass can apply
     * the fullscreen state at any time. Orientations other than landscape or portrait leave the
     * window untouched.
     */
    public final void checkScreenOrientation() {
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            onLandscapeOrientation();
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            onPortraitOrientation();
        }
    }

    /**
     * Subclasses may override this to react to the app being opened or closed; an override that
     * skips super no longer toggles the heartbeat.
     */
    protected void onAppLifecycleChanged(boolean isOpen) {
        if (isOpen) {
            Link.getInstance().heartbeatOn();
        } else {
            Link.getInstance().heartbeatOff();
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int orientation = newConfig.orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            onLandscapeOrientation();
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            onPortraitOrientation();
        }
        // Reapplies the saved app language on every configuration change, not only on orientation
        // changes.
        MultiLanguageUtil.getInstance().setAppLanguage(this);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerAppLifecycleReceiver();
        // Initialised here and again in onStart, so the dialog is bound to this activity again
        // after it returns to the foreground.
        LoadingDialog.getInstance().init(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After this point no broadcast reaches onAppLifecycleChanged.
        LoadingDialog.getInstance().release(this);
        unregisterAppLifecycleReceiver();
    }

    @Override
    public void onLandscapeOrientation() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Only the fullscreen bit is set and other window flags are kept; setAttributes is needed
        // for the change to take effect.
        params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(params);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onPortraitOrientation() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Clears just the fullscreen bit, undoing onLandscapeOrientation.
        params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(params);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        LoadingDialog.getInstance().init(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
