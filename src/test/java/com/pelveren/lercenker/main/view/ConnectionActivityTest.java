package com.pelveren.lercenker.main.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelveren.lercenker.R;
import com.pelveren.lercenker.common.dialog.BleListDialog;
import com.pelveren.lercenker.common.dialog.LoadingDialog;
import com.pelveren.lercenker.common.entity.DeviceInfo;
import com.pelveren.lercenker.common.util.PermissionUtil;
import com.pelveren.lercenker.model.DeviceManager;
import com.pelveren.standin.camera.CameraBluetooth;
import com.pelveren.standin.camera.StandInCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** Jobs 12 and 13: adding a camera over Bluetooth LE, and connecting over the current Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionActivityTest {
    /**
     * Robolectric's application for this test, used for system services, shadows and string
     * lookups.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final StandInCamera camera = StandInCamera.getInstance();
    private BluetoothAdapter bluetooth;
    /**
     * Set by open(); tearDown destroys it, so every test must call open().
     */
    private ActivityController<ConnectionActivity> screen;

    @Before
    public void setUp() {
        // The loading dialog is a singleton, so one left over from an earlier test is removed.
        LoadingDialog.getInstance().clear();
        // Without the LE feature flag the activity may treat the phone as unable to scan.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        bluetooth = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(bluetooth).setEnabled(true);
        camera.reset();
        // Makes the reset camera discoverable over the shadowed Bluetooth LE.
        new CameraBluetooth(camera).advertise(app);
    }

    @After
    public void tearDown() {
        screen.destroy();
    }

    /** The screen as Home opens it when no camera is saved. */
    private ConnectionActivity open() {
        screen = Robolectric.buildActivity(ConnectionActivity.class).setup();
        return screen.get();
    }

    private void idle(long millis) {
        // Advances the main looper's clock by the given time and runs every task due by then, so
        // idle(6000) lets a scan of up to six seconds finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String status(ConnectionActivity activity) {
        TextView tip = activity.findViewById(R.id.connection_tip_tv);
        // Returns null while the tip is hidden, so assertNull(status) means no status line is
        // shown.
        return tip.getVisibility() == View.VISIBLE ? tip.getText().toString() : null;
    }

    private Intent started(ConnectionActivity activity) throws InterruptedException {
        // peek leaves the start queued, so the get below returns that same intent and removes it.
        MediaTestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void addsTheCameraPickedFromTwoHeardJoinsItsWifiSyncsItsClockAndSavesIt() throws Exception {
        // A second camera advertises too, so the scan hears two and the person has to choose.
        new CameraBluetooth(StandInCamera.another("02:1A:2B:3C:6A:70", "02:1A:2B:3C:6A:71")).advertise(app);
        ConnectionActivity activity = open();

        activity.findViewById(R.id.connection_ble_connect_btn).performClick();
        // Before any grant, the screen shows the explanation of the location and Bluetooth
        // permissions.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.grant_permissions_location_bluetooth_detail).getVisibility());
        // The person allows what the system asks for.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[asked.requestedPermissions.length]);
        // Drops any starts recorded so far, so started() later returns the one made by the pairing
        // flow.
        shadowOf(activity).clearNextStartedActivities();
        idle(100);
        assertEquals(app.getString(R.string.get_permission_success), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.grant_permissions_location_bluetooth_detail).getVisibility());
        assertEquals(app.getString(R.string.connect_ble_scaning), status(activity));

        // The whole scan window passes, after which the list of heard cameras is shown.
        idle(6000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof BleListDialog && dialog.isShowing());
        assertEquals(app.getString(R.string.connect_ble_wait_user_select), status(activity));
        RecyclerView rows = dialog.findViewById(R.id.dialog_recycler);
        // One row for each advertising camera.
        assertEquals(2, rows.getChildCount());
        View picked = null;
        // Picks the row for the primary camera by its BLE name; with no match, picked stays null
        // and the click below fails the test.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (camera.getBleName().equals(((TextView) row.findViewById(R.id.ble_name_tv)).getText().toString())) {
                picked = row;
            }
        }
        picked.findViewById(R.id.ble_connect_btn).performClick();
        // Choosing a camera closes the list dialog.
        assertFalse(dialog.isShowing());

        // Saved and time-synced, then the link dropped and the camera list reloads.
        Intent next = started(activity);
        assertEquals(DeviceListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("extra_need_reload_data", false));
        assertTrue(activity.isFinishing());
        List<DeviceInfo> saved = DeviceManager.loadDeviceList();
        assertEquals(1, saved.size());
        DeviceInfo device = saved.get(0);
        // All six fields are compared in one list so a mismatch shows every value at once; the
        // saved name is the BLE name.
        assertEquals(Arrays.asList(camera.getBleName(), camera.getBleName(), camera.getBleMac(), camera.getSsid(),
                        camera.getWifiPassword(), camera.getWifiMac()),
                Arrays.asList(device.getName(), device.getBleName(), device.getBleMac(), device.getWifiSSID(),
                        device.getWifiPwd(), device.getWifiMac()));
        // Android's getSSID returns the name in double quotes, so the phone must now be on the
        // camera's network.
        assertEquals("\"" + camera.getSsid() + "\"",
                ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getSSID());
        // Passes only if the camera's clock is within a minute of the phone's, which shows the
        // sync ran.
        assertTrue(Math.abs(camera.cameraTimeMillis() - System.currentTimeMillis()) < 60_000);
        // Once saved, the link to the camera is closed.
        assertFalse(camera.isConnected());
    }

    @Test
    public void bluetoothOffStopsThePairingWithItsMessage() {
        // Permissions are granted up front so the flow goes straight to the Bluetooth check.
        shadowOf(app).grantPermissions(PermissionUtil.getBluetoothNeedPermissions().toArray(new String[0]));
        shadowOf(bluetooth).setEnabled(false);
        ConnectionActivity activity = open();

        activity.findViewById(R.id.connection_ble_connect_btn).performClick();
        idle(6000);

        assertEquals(app.getString(R.string.connect_ble_fail_unopen), ShadowToast.getTextOfLatestToast());
        // The failure leaves no status line showing.
        assertNull(status(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Nothing was saved, and loadDeviceList returns null in that case.
        assertNull(DeviceManager.loadDeviceList());
    }

    @Test
    public void goDeviceConnectsOverTheCurrentWifiAndOpensThePreview() throws Exception {
        shadowOf(app).grantPermissions(PermissionUtil.getBluetoothNeedPermissions().toArray(new String[0]));
        // The person joined the camera's Wi-Fi in the system settings.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(new WifiInfo.Builder()
                .setSsid(camera.getSsid().getBytes(StandardCharsets.UTF_8)).setBssid(camera.getWifiMac()).build());
        ConnectionActivity activity = open();

        TextView link = activity.findViewById(R.id.connection_go_device_tv);
        ((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class)[0].onClick(link);
        // While connecting, the tip shows the connection title.
        assertEquals(app.getString(R.string.connection_title), status(activity));

        Intent next = started(activity);
        assertEquals(PreviewActivity.class.getName(), next.getComponent().getClassName());
        // The preview opens in mode 1.
        assertEquals(1, next.getIntExtra("extra_target_work_mode", -1));
        // The preview gets no saved-device extra on this route.
        assertNull(next.getSerializableExtra("extra_device_info"));
        assertTrue(activity.isFinishing());
        // Unlike pairing, this route leaves the camera connected, ready for the preview.
        assertTrue(camera.isConnected());
        assertTrue(Math.abs(camera.cameraTimeMillis() - System.currentTimeMillis()) < 60_000);
        // Nothing is saved on this path: no Bluetooth exchange told the camera's addresses.
        assertNull(DeviceManager.loadDeviceList());
    }
}
