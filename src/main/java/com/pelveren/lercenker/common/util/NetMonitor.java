/*
 * A singleton that needs init before listen or release, since both use the ConnectivityManager
 * that init fetches. listen turns the app's code into a NetworkRequest for internet on that
 * transport and registers a callback that forwards onAvailable and onLost with the app's code.
 * Every registered callback is kept so release can unregister them all; both methods are
 * synchronized because they share that list.
 */
package com.pelveren.lercenker.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import com.pelveren.android.base.logger.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches networks by the app's own transport codes: 1 is cellular, 2 is Wi-Fi. The phone is often
 * joined to the camera's Wi-Fi, which has no internet; so cellular is requested (the system brings
 * it up next to Wi-Fi and hands it over as its own Network), while Wi-Fi is only watched.
 */
public class NetMonitor {

    private static final NetMonitor INSTANCE = new NetMonitor();

    /**
     * Set by init; listen and release need it.
     */
    private ConnectivityManager mConnectivityManager;
    private final List<ConnectivityManager.NetworkCallback> mCallbacks = new ArrayList<>();

    private NetMonitor() {
    }

    public static NetMonitor getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        // The application context, so the singleton keeps no activity alive.
        mConnectivityManager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Tells the callback when a network of this transport (1 cellular, 2 Wi-Fi) with internet
     * access becomes available or is lost. Other codes are ignored.
     */
    public synchronized void listen(int transportType, NetRequestCallback callback) {
        final int transport;
        if (transportType == 1) {
            transport = NetworkCapabilities.TRANSPORT_CELLULAR;
        } else if (transportType == 2) {
            transport = NetworkCapabilities.TRANSPORT_WIFI;
        } else {
            Logger.w("NetMonitor: unknown transport type %d", transportType);
            return;
        }
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addTransportType(transport)
                .build();
        // Calling listen twice for one transport registers two callbacks, and the caller hears
        // each event twice.
        ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // Without a handler these arrive on ConnectivityManager's own thread, not the main
                // thread, so the callback must move UI work over itself.
                callback.onAvailable(transportType, network);
            }

            @Override
            public void onLost(Network network) {
                callback.onLost(transportType, network);
            }
        };
        try {
            // requestNetwork asks the system to keep cellular up while the callback stays
            // registered; registerNetworkCallback only reports Wi-Fi networks as they come and go.
            if (transportType == 1) {
                mConnectivityManager.requestNetwork(request, networkCallback);
            } else {
                mConnectivityManager.registerNetworkCallback(request, networkCallback);
            }
            // Added only when registration succeeded, so release never unregisters a callback the
            // system refused.
            mCallbacks.add(networkCallback);
        } catch (RuntimeException e) {
            // Refused by the system (e.g. a missing permission): this transport is not watched.
            Logger.e(e, "NetMonitor: listen %d failed", transportType);
        }
    }

    /**
     * Stops every request and watch made through listen.
     */
    public synchronized void release() {
        for (ConnectivityManager.NetworkCallback networkCallback : mCallbacks) {
            // One failing unregister does not stop the rest.
            try {
                mConnectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (RuntimeException e) {
                Logger.e(e, "NetMonitor: release failed");
            }
        }
        // Cleared after the loop, so a later listen starts from an empty list.
        mCallbacks.clear();
    }

    public interface NetRequestCallback {
        void onAvailable(int transportType, Network network);

        void onLost(int transportType, Network network);
    }
}
