/*
 * Stand-in for the phone's mobile data link, as a Robolectric shadow of android.net.Network (give
 * it to a test with @Config(shadows = ShadowCellularNetwork.class)). Robolectric's Network cannot
 * open connections (its name lookup calls into the Android runtime); here a connection opened
 * through a Network goes out over this machine's own network, as the phone's mobile data would
 * carry it to the internet.
 */
package com.pelveren.standin.network;

import android.net.Network;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

@Implements(Network.class)
public class ShadowCellularNetwork extends ShadowNetwork {

    @Implementation
    protected URLConnection openConnection(URL url) throws IOException {
        return url.openConnection();
    }
}
