/*
 * Exercises the saved-camera list. StandInCamera advertises over Robolectric's Bluetooth, and a
 * second entry, saved the way pairing saves it, belongs to nothing that advertises. setUp makes
 * Bluetooth LE present, enabled and permitted, resets and advertises the camera, saves both
 * entries through DeviceManager, and opens the list with the reload extra, as Home does. Tests
 * then advance the main looper's simulated clock so the status refresh can end, and read each
 * row's name, online text and Wi-Fi text.
 */
package com.pelveren.lercenker.main.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelveren.lercenker.R;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The saved cameras, their states, refresh, rename, delete and connect. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final StandInCamera camera = StandInCamera.getInstance();
    /**
     * The state texts come from resources, so the assertions compare against whatever the app
     * itself shows.
     */
    private final String online = app.getString(R.string.device_ble_state_online);
    private final String offline = app.getString(R.string.device_ble_state_offline);
    private final String connected = app.getString(R.string.device_wifi_state_connect);
    private final String unconnected = app.getString(R.string.device_wifi_state_unconnect);
    private ActivityController<DeviceListActivity> screen;
    private DeviceListActivity activity;

    @Before
    public void setUp() {
        LoadingDialog.getInstance().clear();
        // Feature, adapter state and permissions are all set before the activity is built, so that
        // its first refresh can scan.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(PermissionUtil.getBluetoothNeedPermissions().toArray(new String[0]));
        camera.reset();
        // Only this camera advertises, so it is the only entry a scan can find.
        new CameraBluetooth(camera).advertise(app);
        // Saved as pairing saves them: this camera, and one that is out of range.
        save(camera.getBleName(), camera.getBleMac(), camera.getSsid(), camera.getWifiPassword(), camera.getWifiMac());
        // Nothing advertises this MAC or serves this Wi-Fi, so the row stays offline and
        // unconnected in every test.
        save("TrailCam-6A70", "02:1A:2B:3C:6A:71", "TrailCam-6A70", "12345678", "02:1A:2B:3C:6A:70");

        // Opened as Home opens it.
        Intent intent = new Intent(app, DeviceListActivity.class).putExtra("extra_need_reload_data", true);
        // setup() takes the activity through create, start and resume, so the first refresh is
        // already running when the tests begin.
        screen = Robolectric.buildActivity(DeviceListActivity.class, intent).setup();
        activity = screen.get();
    }

    @After
    public void tearDown() {
        screen.destroy();
    }

    /**
     * Both name and bleName get the Bluetooth name, so each row first shows that name until it is
     * renamed.
     */
    private static void save(String bleName, String bleMac, String ssid, String password, String wifiMac) {
        DeviceInfo device = new DeviceInfo();
        device.setName(bleName);
        device.setBleName(bleName);
        device.setBleMac(bleMac);
        device.setWifiSSID(ssid);
        device.setWifiPwd(password);
        device.setWifiMac(wifiMac);
        DeviceManager.addNewDevice(device);
    }

    private void idle(long millis) {
        // This advances the paused main looper's simulated clock and runs every task that falls
        // due, including delayed ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private View row(int position) {
        // The 50 ms idle lets pending layout run first. The child index is used as the position,
        // which holds here because both rows fit without scrolling.
        idle(50);
        return ((RecyclerView) activity.findViewById(R.id.rv_device_list)).getChildAt(position);
    }

    /** Name, online state and connected state of each row. */
    private List<String> rows() {
        List<String> shown = new ArrayList<>();
        RecyclerView list = activity.findViewById(R.id.rv_device_list);
        idle(50);
        for (int i = 0; i < list.getChildCount(); i++) {
            for (int id : new int[]{R.id.tv_device_name, R.id.tv_device_online_state, R.id.tv_device_connect_state}) {
                TextView text = list.getChildAt(i).findViewById(id);
                // A missing view adds null instead of being skipped, so each row always adds three
                // entries and the flat list stays aligned.
                shown.add(text == null ? null : text.getText().toString());
            }
        }
        return shown;
    }

    private boolean refreshing() {
        return ((SwipeRefreshLayout) activity.findViewById(R.id.srl_device_list)).isRefreshing();
    }

    private void joinCameraWifi() {
        // Sets the WifiManager connection to the camera's SSID and BSSID, as if the phone had
        // joined the camera's Wi-Fi; after the next refresh the camera's row reads connected.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(new WifiInfo.Builder()
                .setSsid(camera.getSsid().getBytes(StandardCharsets.UTF_8)).setBssid(camera.getWifiMac()).build());
    }

    private void swipeDown(View view) throws ReflectiveOperationException {
        long time = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        // The pointer goes down at y 10, moves in 40 px steps to 1000 and comes up there, with
        // each event's time moving ahead with y, so the list sees one long downward drag.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 40; y <= 1000; y += 40) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 1000, MotionEvent.ACTION_UP, x, 1000, 0));
        // Robolectric runs the spinner's settle animation without calling the view's onAnimationEnd,
        // where SwipeRefreshLayout tells its listener; it is called here as the last frame would.
        View spinner = ((ViewGroup) view).getChildAt(0) instanceof ImageView
                ? ((ViewGroup) view).getChildAt(0) : ((ViewGroup) view).getChildAt(1);
        Method end = spinner.getClass().getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        end.invoke(spinner);
    }

    @Test
    public void showsTheSavedCamerasThenTheirStatesRefreshesBySwipeAndConnectsOnTheCurrentWifi() throws Exception {
        // Straight after setup the first refresh is still running and every row is offline and
        // unconnected.
        assertTrue(refreshing());
        assertEquals(Arrays.asList(camera.getBleName(), offline, unconnected, "TrailCam-6A70", offline, unconnected), rows());
        // Adding a camera waits until the refresh ends.
        activity.findViewById(R.id.iv_device_list_add).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Six simulated seconds let the refresh end; by then the scan has found the advertised
        // camera and its row reads online.
        idle(6000);
        assertFalse(refreshing());
        assertEquals(Arrays.asList(camera.getBleName(), online, unconnected, "TrailCam-6A70", offline, unconnected), rows());
        activity.findViewById(R.id.iv_device_list_add).performClick();
        assertEquals(ConnectionActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        joinCameraWifi();
        // With the phone on the camera's Wi-Fi, the swipe starts a second refresh, after which the
        // camera's row reads connected too.
        swipeDown(activity.findViewById(R.id.srl_device_list));
        assertTrue(refreshing());
        idle(6000);
        assertFalse(refreshing());
        assertEquals(Arrays.asList(camera.getBleName(), online, connected, "TrailCam-6A70", offline, unconnected), rows());

        // On its Wi-Fi already, a tap connects with no Bluetooth scan (which takes five seconds).
        long tapped = SystemClock.uptimeMillis();
        row(0).performClick();
        MediaTestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // SystemClock follows Robolectric's simulated clock here, so a gap under 5000 ms shows
        // that the connect did not wait out a scan.
        assertTrue(SystemClock.uptimeMillis() - tapped < 5000);
        assertEquals(PreviewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(camera.isConnected());
    }

    @Test
    public void renamesRefusingAnEmptyNameThenDeletes() {
        // The initial refresh is let finish first, so the rows are stable before the rename dialog
        // opens.
        idle(6000);
        row(0).findViewById(R.id.rl_name_container).performClick();
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = findEdit(input.getWindow().getDecorView());
        assertEquals(camera.getBleName(), name.getText().toString());

        name.setText("");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // An empty name is refused with a toast, and the dialog stays open for another try.
        assertEquals(app.getString(R.string.menu_input_dialog_no_input), ShadowToast.getTextOfLatestToast());
        assertTrue(input.isShowing());

        name.setText("Barn gate");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(input.isShowing());
        assertEquals("Barn gate", ((TextView) row(0).findViewById(R.id.tv_device_name)).getText().toString());
        List<String> stored = new ArrayList<>();
        for (DeviceInfo device : DeviceManager.loadDeviceList()) {
            stored.add(device.getName());
        }
        // Storage keeps the out-of-range camera first and the renamed one second, while the list
        // still shows the renamed camera at row 0.
        assertEquals(Arrays.asList("TrailCam-6A70", "Barn gate"), stored);

        row(0).findViewById(R.id.iv_delete_device).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Arrays.asList("TrailCam-6A70", offline, unconnected), rows());
        assertEquals(1, DeviceManager.loadDeviceList().size());
        assertEquals("TrailCam-6A70", DeviceManager.loadDeviceList().get(0).getName());
    }

    private static EditText findEdit(View view) {
        // Searches depth first and returns the first EditText below the view, or null if there is
        // none.
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEdit(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void tapConnectsOverBluetoothAndWifiAndOpensThePreviewOrSaysTheCameraIsNotFound() throws Exception {
        idle(6000);
        // Row 1 is the out-of-range camera; once the six-second attempt has passed, the toast says
        // it was not found.
        row(1).performClick();
        idle(6000);
        assertEquals(app.getString(R.string.device_not_find), ShadowToast.getTextOfLatestToast());

        row(0).performClick();
        idle(6000);
        MediaTestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(camera.getBleName(), ((DeviceInfo) next.getSerializableExtra("extra_device_info")).getName());
        assertTrue(camera.isConnected());
        // WifiInfo.getSSID returns a UTF-8 network name in double quotes, so the SSID is compared
        // in quotes.
        assertEquals("\"" + camera.getSsid() + "\"",
                ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getSSID());
        assertEquals(Arrays.asList(camera.getBleName(), online, connected), rows().subList(0, 3));
        // The list stays open under the preview instead of finishing.
        assertFalse(activity.isFinishing());
    }
}
