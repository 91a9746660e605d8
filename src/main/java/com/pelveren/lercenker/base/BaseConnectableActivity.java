/*
 * Base MVP activity that adds Wi-Fi and device-notification monitoring. From onCreate to onDestroy
 * it watches Wi-Fi in two ways: a ConnectivityManager request for Wi-Fi transport reports when a
 * network is gained or lost to onWifiStateChanged, and a receiver for WIFI_STATE_CHANGED_ACTION
 * maps the radio being enabled or disabled to onWifiEnable and onWifiDisable. From onStart to
 * onStop a receiver for "linksdk_action_notify" forwards the code and data to
 * onDeviceNotification. Subclasses override these hooks; by default, losing Wi-Fi disconnects
 * Link.
 */
package com.pelveren.lercenker.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.ConnectivityManager.NetworkCallback;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelveren.android.base.logger.Logger;
import com.pelveren.android.common.mvp.AbsPresenter;
import com.pelveren.open.link.Link;

import java.util.Objects;

public abstract class BaseConnectableActivity<V, P extends AbsPresenter<V>> extends BaseMVPActivity<V, P> {

    /**
     * Non-null exactly while registered: set when registered, cleared in
     * unregisterDeviceNotification.
     */
    private BroadcastReceiver mDeviceNotificationReceiver = null;
    private BroadcastReceiver mWifiEnableChangedReceiver = null;
    private NetworkCallback mWifiNetworkCallback = null;

    /**
     * Creates the receiver once; if it already exists, it is unregistered first so that it is
     * never registered twice.
     */
    private void registerDeviceNotification() {
        if (mDeviceNotificationReceiver == null) {
            mDeviceNotificationReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent == null) return;

                    final String action = intent.getAction();
                    if ("linksdk_action_notify".equals(action)) {
                        // -1 marks a missing code extra, and such broadcasts are ignored.
                        final int code = intent.getIntExtra("linksdk_extra_notify_code", -1);
                        final String extraData = intent.getStringExtra("linksdk_extra_notify_data");

                        if (code != -1) onDeviceNotification(code, extraData);
                    }
                }
            };
        } else {
            unregisterReceiver(mDeviceNotificationReceiver);
        }
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("linksdk_action_notify");
        // From API 33 the receiver is registered as not exported, so only broadcasts sent within
        // the app reach it; older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mDeviceNotificationReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mDeviceNotificationReceiver, intentFilter);
        }
    }


    private void registerWifiStateListener() {
        final ConnectivityManager connectionManager =
                (ConnectivityManager) getApplicationContext().getSystemService(
                        Context.CONNECTIVITY_SERVICE);

        final NetworkRequest.Builder builder = new NetworkRequest.Builder();
        // This request matches only networks with Wi-Fi transport, so the callback ignores mobile
        // data.
        final NetworkRequest request = builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build();

        // Reuses the existing callback, but unregisters it before requesting again, because a
        // callback can be registered only once.
        if (mWifiNetworkCallback == null) {
            mWifiNetworkCallback = new NetworkCallback() {
                @Override
                public void onAvailable(@NonNull Network network) {
                    super.onAvailable(network);
                    Logger.i("wifi connection available, os v.%d", Build.VERSION.SDK_INT);
                    // Network callbacks run on the ConnectivityManager's callback thread, so
                    // overrides of onWifiStateChanged may not be on the UI thread.
                    onWifiStateChanged(true);
                }

                @Override
                public void onLost(@NonNull Network network) {
                    super.onLost(network);
                    Logger.i("wifi connection lost, os v.%d", Build.VERSION.SDK_INT);
                    onWifiStateChanged(false);
                }

                @Override
                public void onUnavailable() {
                    // Nothing is reported to subclasses here.
                    super.onUnavailable();
                    Logger.i("wifi connection unavailable aaa, os v.%d", Build.VERSION.SDK_INT);
                }
            };
        } else {
            if (connectionManager != null) {
                try {
                    connectionManager.unregisterNetworkCallback(mWifiNetworkCallback);
                } catch (Exception e) {
                    Logger.e(e, "unregisterWifiNetworkCallback error");
                }
            }
        }
        if (connectionManager != null) {
            try {
                // The request has no timeout: it lasts until it is unregistered.
                connectionManager.requestNetwork(request, mWifiNetworkCallback);
            } catch (Exception e) {
                Logger.e(e, "requestWifiNetwork error");
            }
        }


        if (mWifiEnableChangedReceiver == null) {
            mWifiEnableChangedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    final String action = intent.getAction();
                    if (Objects.equals(action, WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                        int wifiStatus = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                        // Only the fully enabled and fully disabled states reach subclasses;
                        // enabling, disabling and unknown are ignored.
                        switch (wifiStatus) {
                            case WifiManager.WIFI_STATE_ENABLED:
                                onWifiEnable();
                                break;
                            case WifiManager.WIFI_STATE_DISABLED:
                                onWifiDisable();
                                break;
                        }
                    }
                }
            };
        } else {
            // Unregisters the existing receiver before it is registered again below.
            unregisterReceiver(mWifiEnableChangedReceiver);
        }
        final IntentFilter wifiEnableChangedFilter = new IntentFilter();
        wifiEnableChangedFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        registerReceiver(mWifiEnableChangedReceiver, wifiEnableChangedFilter);
    }

    private void unregisterDeviceNotification() {
        if (mDeviceNotificationReceiver != null) {
            unregisterReceiver(mDeviceNotificationReceiver);
            mDeviceNotificationReceiver = null;
        }
    }

    private void unregisterWifiStateListener() {
        // The field is cleared only if unregistering succeeds; after a failure it stays set, and a
        // later register call will try to unregister it again.
        if (mWifiNetworkCallback != null) {
            final ConnectivityManager connectionManager =
                    (ConnectivityManager) getApplicationContext().getSystemService(
                            Context.CONNECTIVITY_SERVICE);
            if (connectionManager != null) {
                try {
                    connectionManager.unregisterNetworkCallback(mWifiNetworkCallback);
                    mWifiNetworkCallback = null;
                } catch (Exception e) {
                    Logger.e(e, "unregisterWifiNetworkCallback error");
                }
            }
        }

        if (mWifiEnableChangedReceiver != null) {
            unregisterReceiver(mWifiEnableChangedReceiver);
            mWifiEnableChangedReceiver = null;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        // Wi-Fi monitoring lasts for the whole life of the activity, not just while it is visible.
        registerWifiStateListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterWifiStateListener();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Device notifications are received only between onStart and onStop.
        registerDeviceNotification();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterDeviceNotification();
    }

    protected void onDeviceNotification(int code, String notificationData) {
    }

    /**
     * Subclasses that override this should call super to keep disconnecting Link when Wi-Fi is
     * lost.
     */
    protected void onWifiStateChanged(boolean isAvailable) {
        if (!isAvailable) {
            Link.getInstance().disconnect();
        }
    }

    protected void onWifiEnable() {

    }

    protected void onWifiDisable() {

    }
}
