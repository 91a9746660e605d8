/*
 * Stand-in for the phone's Wi-Fi joining an access point in range (tests and the start run on
 * Robolectric, whose ConnectivityManager never joins anything). It extends Robolectric's shadow:
 * a network request carrying a WifiNetworkSpecifier is answered by the access point whose SSID,
 * BSSID and WPA2 passphrase it matches, if that access point is on; the phone's Wi-Fi then reports
 * that network and the requester hears onAvailable. Other requests behave as in Robolectric.
 */
package com.pelveren.standin.camera;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.MacAddress;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.NetworkSpecifier;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@Implements(ConnectivityManager.class)
public class ShadowWifiJoinConnectivityManager extends ShadowConnectivityManager {

    /** A Wi-Fi access point the phone can hear. */
    public interface AccessPoint {
        String getSsid();

        String getBssid();

        /** Empty for an open network. */
        String getPassword();

        boolean isOn();
    }

    private static final int FIRST_NET_ID = 100;

    private final List<AccessPoint> accessPoints = new ArrayList<>();

    /** The shadow of the application's ConnectivityManager. */
    public static ShadowWifiJoinConnectivityManager of(Context context) {
        return Shadow.extract(context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    public void addAccessPoint(AccessPoint accessPoint) {
        accessPoints.add(accessPoint);
    }

    @Implementation
    @Override
    protected void requestNetwork(NetworkRequest request, ConnectivityManager.NetworkCallback callback) {
        super.requestNetwork(request, callback);
        NetworkSpecifier specifier = request.getNetworkSpecifier();
        if (!(specifier instanceof WifiNetworkSpecifier)) {
            return;
        }
        for (AccessPoint accessPoint : accessPoints) {
            if (accessPoint.isOn() && matches((WifiNetworkSpecifier) specifier, accessPoint)) {
                int netId = FIRST_NET_ID + accessPoints.indexOf(accessPoint);
                // Android asks the user to approve a WifiNetworkSpecifier request in a system
                // dialog before it joins; this stub joins the first matching access point that is
                // on without any prompt, as soon as the main looper runs the posted join.
                new Handler(Looper.getMainLooper()).post(() -> join(accessPoint, netId, callback));
                return;
            }
        }
    }

    private static boolean matches(WifiNetworkSpecifier specifier, AccessPoint accessPoint) {
        Pair<MacAddress, MacAddress> bssid = specifier.bssidPatternMatcher;
        String key = specifier.wifiConfiguration.preSharedKey;
        String password = accessPoint.getPassword().isEmpty() ? null : "\"" + accessPoint.getPassword() + "\"";
        return specifier.ssidPatternMatcher.match(accessPoint.getSsid())
                && (bssid == null || MacAddress.fromString(accessPoint.getBssid()).matches(bssid.first, bssid.second))
                && (password == null ? key == null : password.equals(key));
    }

    private void join(AccessPoint accessPoint, int netId, ConnectivityManager.NetworkCallback callback) {
        if (!getNetworkCallbacks().contains(callback)) {
            return;
        }
        Context context = RuntimeEnvironment.getApplication();
        WifiInfo wifiInfo = new WifiInfo.Builder()
                .setSsid(accessPoint.getSsid().getBytes(StandardCharsets.UTF_8))
                .setBssid(accessPoint.getBssid())
                .setNetworkId(netId)
                .build();
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);

        Network network = ShadowNetwork.newInstance(netId);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        setNetworkCapabilities(network, capabilities);
        addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Android follows onAvailable with onCapabilitiesChanged and onLinkPropertiesChanged; this
        // stub calls only onAvailable, so a requester that waits for those callbacks hears nothing
        // more.
        callback.onAvailable(network);
    }
}
