/*
 * Fragment version of the device-notification listener. Between onStart and onStop it registers a
 * receiver for "linksdk_action_notify" on the fragment's context and passes the integer code to
 * onDeviceNotification. Unlike the activity version, it does not read the data extra.
 */
package com.pelveren.lercenker.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.pelveren.android.common.mvp.AbsPresenter;

public abstract class BaseDeviceNotificationFragment<V, P extends AbsPresenter<V>> extends BaseMVPFragment<V, P> {

    private BroadcastReceiver mDeviceNotificationReceiver = null;


    /**
     * Creates the receiver once and reuses it on later starts, unregistering any earlier
     * registration first.
     */
    private void registerDeviceNotification() {
        if (mDeviceNotificationReceiver == null) {
            mDeviceNotificationReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent == null) return;

                    final String action = intent.getAction();
                    if ("linksdk_action_notify".equals(action)) {
                        final int code = intent.getIntExtra("linksdk_extra_notify_code", -1);
                        // Broadcasts without a code extra read as -1 and are dropped.
                        if (code != -1) onDeviceNotification(code);
                    }
                }
            };
        } else {
            if (getContext() != null) getContext().unregisterReceiver(mDeviceNotificationReceiver);
        }

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("linksdk_action_notify");
        // Registration is skipped when the fragment has no context, meaning it is not attached.
        if(getContext() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getContext().registerReceiver(mDeviceNotificationReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                getContext().registerReceiver(mDeviceNotificationReceiver, intentFilter);
            }
        }
    }

    private void unregisterDeviceNotification() {
        if (mDeviceNotificationReceiver != null) {
            // Uses the same context as registration; the field is cleared so that the next onStart
            // registers again.
            getContext().unregisterReceiver(mDeviceNotificationReceiver);
            mDeviceNotificationReceiver = null;
        }
    }


    @Override
    public void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listening is tied to the fragment being started.
        registerDeviceNotification();
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterDeviceNotification();
    }

    protected void onDeviceNotification(int code) {
    }

}
