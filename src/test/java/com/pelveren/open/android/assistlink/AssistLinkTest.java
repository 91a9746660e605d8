/*
 * Runs AssistLink's Bluetooth and Wi-Fi steps against StandInCamera, which CameraBluetooth
 * advertises over Robolectric's shadow Bluetooth. Each call takes a success callback and an error
 * callback, and both append to one results list, so a test reads outcomes and integer error codes
 * in the order they came. Scanning, the BLE exchange and the Wi-Fi join finish on the main
 * looper's fake clock, which idle() advances.
 */
package com.pelveren.open.android.assistlink;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.pelveren.open.android.assistlink.entity.BleData;
import com.pelveren.open.android.assistlink.entity.BleInfo;
import com.pelveren.open.android.assistlink.entity.TimelinessData;
import com.pelveren.open.android.assistlink.entity.WifiConfig;
import com.pelveren.standin.camera.CameraBluetooth;
import com.pelveren.standin.camera.StandInCamera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;


@RunWith(RobolectricTestRunner.class)
public class AssistLinkTest {
    private Application app;
    private StandInCamera camera;
    private BluetoothAdapter adapter;
    /**
     * Success values and error codes share this list, in the order they arrive.
     */
    private final List<Object> results = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // BLE support, the location and Bluetooth permissions and an enabled adapter are all set
        // before AssistLink starts, since the environment check reads them.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        camera = StandInCamera.getInstance();
        camera.reset();
        // The camera advertises before init and prepare, so a scan can hear it.
        new CameraBluetooth(camera).advertise(app);
        AssistLink.init(app);
        AssistLink.prepare();
    }

    private void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void envCheckPassesThenReportsBluetoothAndWifiOff() {
        AssistLink.envCheck(() -> results.add("ok"), results::add);
        shadowOf(adapter).setEnabled(false);
        AssistLink.envCheck(() -> results.add("ok"), results::add);
        shadowOf(adapter).setEnabled(true);
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        AssistLink.envCheck(() -> results.add("ok"), results::add);
        // No idling happens between the calls, so each result is appended before the next check:
        // one ok, then a code for Bluetooth off and another for Wi-Fi off.
        assertEquals(List.of("ok", -6, -8), results);
    }

    @Test
    public void scanHearsTheCamera() {
        AssistLink.scanBleList(data -> results.add(data), results::add);
        // Six seconds of fake time let the scan deliver its list.
        idle(6);
        List<?> heard = (List<?>) ((TimelinessData) results.get(0)).getData();
        BleInfo info = (BleInfo) heard.get(0);
        // Only the advertised camera is heard, with its name and MAC.
        assertEquals(1, heard.size());
        assertEquals(camera.getBleName(), info.getName());
        assertEquals(camera.getBleMac(), info.getMac());
    }

    @Test
    public void exchangeReadsWifiConfigAndTheJoinReachesThatNetwork() {
        AssistLink.bleIO(new BleInfo(camera.getBleName(), camera.getBleMac()), results::add, results::add);
        idle(1);
        // The exchange result comes first; the join result will be at index 1.
        BleData data = (BleData) results.get(0);
        WifiConfig wifi = data.getWifiInfo();
        // The camera's Wi-Fi MAC arrives as the BSSID.
        assertEquals(List.of(false, camera.getSsid(), camera.getWifiPassword(), camera.getWifiMac()),
                List.of(data.isWakeupOnly(), wifi.getSSID(), wifi.getPassword(), wifi.getBSSID()));

        AssistLink.connectToWifi(wifi, () -> results.add("joined"), results::add);
        idle(1);
        assertEquals("joined", results.get(1));
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // WifiInfo returns the SSID wrapped in double quotes.
        assertEquals("\"" + camera.getSsid() + "\"", wifiManager.getConnectionInfo().getSSID());
    }

    @Test
    public void joinWithAWrongPasswordFails() {
        AssistLink.bleIO(new BleInfo(camera.getBleName(), camera.getBleMac()), results::add, results::add);
        idle(1);
        AssistLink.connectToWifi(new WifiConfig(camera.getSsid(), "wrong", camera.getWifiMac()),
                () -> results.add("joined"), results::add);
        // Index 0 holds the exchange data, so the failure sits at index 1 once 31 s of fake time
        // have run.
        idle(31);
        assertEquals(-13, results.get(1));
    }

    @Test
    public void cancelEndsTheRunningScan() {
        AssistLink.scanBleList(data -> results.add(data), results::add);
        AssistLink.cancel();
        idle(6);
        // Cancelling before the clock moves yields only the error code and no scan data.
        assertEquals(List.of(-14), results);
    }
}
