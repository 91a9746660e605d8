package com.pelveren.lercenker.main.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Looper;
import android.telephony.TelephonyManager;

import androidx.test.core.app.ApplicationProvider;

import com.pelveren.lercenker.common.entity.UpdateInfo;
import com.pelveren.lercenker.main.livedata.FileMessageLiveData;
import com.pelveren.standin.network.ShadowCellularNetwork;
import com.pelveren.standin.update.StandInUpdateServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetwork;

import java.util.ArrayList;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCellularNetwork.class)
public class UpdateServiceTest {

    private StandInUpdateServer server;
    /**
     * Holds the property's previous value, returned by System.setProperty, so tearDown can put it
     * back.
     */
    private String machineServer;
    private ServiceController<UpdateService> service;

    @Before
    public void setUp() throws Exception {
        server = StandInUpdateServer.start();
        machineServer = System.setProperty("lercenker.update.server", server.getBaseUrl());
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        // The LiveData singleton outlives each test, so it is cleared to make a null in one test
        // mean nothing was posted by that test.
        FileMessageLiveData.getInstance().getUpdateLiveData().setValue(null);
        // create() runs onCreate, which is where the service registers the network callbacks that
        // networksComeUp triggers.
        service = Robolectric.buildService(UpdateService.class).create();
    }

    @After
    public void tearDown() {
        service.destroy();
        server.stop();
        System.setProperty("lercenker.update.server", machineServer);
        RxJavaPlugins.reset();
    }

    /**
     * The phone is joined to the camera's Wi-Fi and has mobile data: the system reports a network
     * to the service's cellular request and to its Wi-Fi watch.
     */
    private void networksComeUp() {
        Context context = ApplicationProvider.getApplicationContext();
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A ready SIM with data enabled lets the service's cellular path go ahead.
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setDataEnabled(true);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = ShadowNetwork.newInstance(7);
        // The callbacks are copied first so that any registering or unregistering done inside
        // onAvailable does not disturb this loop.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks())) {
            callback.onAvailable(network);
        }
        // Runs the work the callbacks posted to the main thread, including the LiveData update.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newerVersionIsPosted() {
        // The arguments are an id, an app name, a version, and release notes in English,
        // Simplified Chinese and Traditional Chinese, as the assertions below read them back.
        server.publish("1", "Trail Hunter", "1.2.0", "Faster downloads", "下载更快", "下載更快");

        networksComeUp();

        UpdateInfo posted = FileMessageLiveData.getInstance().getUpdateLiveData().getValue();
        // One network-up event makes exactly one request.
        assertEquals(1, server.getRequestCount());
        assertEquals("1.2.0", posted.getData().getVersionName());
        assertEquals("Faster downloads", posted.getData().getDetailEN());
        assertEquals("下載更快", posted.getData().getDetailZHTW());
    }

    @Test
    public void olderOrSameVersionIsIgnored() {
        server.publish("1", "Trail Hunter", "1.1.8", "Current", "当前", "當前");
        networksComeUp();
        server.publish("1", "Trail Hunter", "1.0.9", "Old", "旧", "舊");
        // A second round of network events triggers a second query, so the check is not limited to
        // the first connection.
        networksComeUp();

        assertEquals(2, server.getRequestCount());
        // Neither version was posted, so the value stays at the null set in setUp.
        assertNull(FileMessageLiveData.getInstance().getUpdateLiveData().getValue());
    }
}
