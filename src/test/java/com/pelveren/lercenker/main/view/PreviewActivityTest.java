/*
 * Drives the preview screen against the shared camera singleton, after a real connect and a start
 * through PreviewActivity.go, as the camera list does it. Each test calls open, which connects,
 * builds the screen from the intent go started, and waits until the stream plays, the battery icon
 * is read and the loading dialog is closed. Taps go through click, which spaces them 600 ms apart
 * so the screen does not drop them. Asserts then read both the screen's views and the camera's own
 * state, such as its work mode, menu values and storage files. The settings drawer helpers at the
 * end tap rows, turn wheels and answer dialogs in the order a person would.
 */
package com.pelveren.lercenker.main.view;

import static com.pelveren.lercenker.main.view.MenuDrawerHost.await;
import static com.pelveren.lercenker.main.view.MenuDrawerHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.pelveren.lercenker.R;
import com.pelveren.lercenker.common.entity.DeviceInfo;
import com.pelveren.lercenker.model.RxLinkSDK;
import com.pelveren.standin.camera.StandInCamera;
import com.pelveren.xplayer.XLiveVideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/**
 * The preview screen opened as the camera list opens it, after a connect to the stand-in camera:
 * what it shows, and what its keys, mode carousel and settings drawer do to the camera.
 */
@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest {

    /**
     * One camera instance serves every test, so setUp resets it before each test.
     */
    private final StandInCamera camera = StandInCamera.getInstance();
    private ActivityController<PreviewActivity> controller;
    private PreviewActivity activity;
    private Dialog loading;

    @Before
    public void setUp() {
        camera.reset();
        // These battery values give the medium icon that open waits for.
        camera.setBattery(1, 60);
    }

    @After
    public void tearDown() {
        // Ends the screen a test opened so it stops taking camera updates before the next test
        // resets the camera.
        controller.pause().stop().destroy();
    }

    /** Connects as the camera list does. */
    private static void connect() {
        // The order matters: configure the channel, connect, then sync the time, and each call is
        // awaited before the next.
        RxLinkSDK.configNetChannel();
        await(RxLinkSDK.connect());
        await(RxLinkSDK.timeSync());
    }

    /** Connects, then opens the preview through PreviewActivity.go as the camera list does. */
    private void open(int mode) {
        connect();
        // The device is built from the camera's own name, BLE and Wi-Fi identity, so go receives
        // what the list would pass it.
        DeviceInfo device = new DeviceInfo();
        device.setName(camera.getName());
        device.setBleName(camera.getBleName());
        device.setBleMac(camera.getBleMac());
        device.setWifiSSID(camera.getSsid());
        device.setWifiPwd(camera.getWifiPassword());
        device.setWifiMac(camera.getWifiMac());
        // A blank activity plays the list. go starts the preview from it, and the intent it
        // started is taken back to build the real screen.
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        PreviewActivity.go(list, mode, device);
        Intent intent = shadowOf(list).getNextStartedActivity();
        controller = Robolectric.buildActivity(PreviewActivity.class, intent).setup();
        activity = controller.get();
        // The latest dialog right after setup is the loading dialog. open and openDrawer wait for
        // it to close.
        loading = ShadowDialog.getLatestDialog();
        XLiveVideoView player = activity.findViewById(R.id.preview_player_view);
        // The battery is read near the end of the screen's first load.
        waitFor(() -> player.isPlaying() && icon(R.id.preview_device_state_battery) == R.mipmap.ic_preview_battery_med
                && !loading.isShowing());
    }

    /** A tap, half a second after the last one (the screen drops quicker repeats). */
    private void click(int id) {
        // 600 ms of looper time puts this tap past the repeat window. The idle after the click
        // runs what the tap posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int icon(int id) {
        // Gives the resource id the shown drawable was made from, so asserts compare it with
        // mipmap ids.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private int files(int storage, String dir) {
        // A storage folder that does not exist gives null from listFiles and counts as 0 files.
        File[] files = new File(camera.storageDir(storage), dir).listFiles();
        return files == null ? 0 : files.length;
    }

    @Test
    public void liveViewShowsTheCameraStreamAndState() {
        // Mode 1 opens the screen in video, as the 1080P30FPS resolution and work mode 1 show in
        // the tests below.
        open(1);

        // The camera's live frames are 320 x 180.
        assertEquals(320, ((XLiveVideoView) activity.findViewById(R.id.preview_player_view)).getVideoWidth());
        assertEquals("1080P30FPS", text(R.id.preview_device_state_resolution));
        assertEquals(R.mipmap.ic_preview_battery_med, icon(R.id.preview_device_state_battery));
        assertEquals(View.VISIBLE, visibility(R.id.preview_device_state_tf_card));
    }

    @Test
    public void recordWithTimerAndSnapshotWhileRecording() {
        open(1);
        click(R.id.preview_operation_record);
        // Waiting for "00:02" on the timer proves the recording runs and that the timer ticks.
        waitFor(() -> "00:02".equals(text(R.id.preview_recording_timer)));
        assertTrue(camera.isRecording());
        assertEquals(View.VISIBLE, visibility(R.id.preview_recording_timer));
        assertEquals(R.mipmap.ic_preview_record_stop, icon(R.id.preview_operation_record));

        // The snapshot key takes a photo on the TF card while the video keeps recording.
        click(R.id.preview_hotkey_snapshot);
        waitFor(() -> files(StandInCamera.TF, "Photo") == 1);
        waitFor(() -> activity.getString(R.string.preview_tip_capture_ok).equals(ShadowToast.getTextOfLatestToast()));

        click(R.id.preview_operation_record);
        waitFor(() -> visibility(R.id.preview_recording_timer) == View.GONE);
        assertFalse(camera.isRecording());
        // Stopping leaves exactly one video, so the snapshot did not split the recording.
        assertEquals(1, files(StandInCamera.TF, "Video"));
    }

    @Test
    public void photoInPhotoModeLeavesTheCarouselFree() {
        open(0);
        click(R.id.preview_operation_record);
        waitFor(() -> files(StandInCamera.TF, "Photo") == 1);
        RecyclerView modes = activity.findViewById(R.id.preview_operation_mode_list);
        // A single photo in photo mode leaves the carousel scrollable, unlike the timed photo
        // below.
        assertTrue(modes.getLayoutManager().canScrollHorizontally());
    }

    @Test
    public void timedPhotoSetInTheDrawerRunsUntilTheShutterKeyStopsIt() {
        open(0);
        openDrawer();
        tap(R.string.unifiedlink_command_group_photo);
        tap(R.string.unifiedlink_command_timed_photo);
        // Index 2 on the first wheel is the option the camera stores as "3S".
        MenuDrawerHost.wheels(screen()).get(0).setValue(2);
        activity.findViewById(R.id.tv_submit).performClick();
        // The submit switches the camera to work mode 2001, the same number under which the menu
        // value is read next.
        waitFor(() -> camera.getWorkMode() == 2001 && !loading.isShowing());
        assertEquals("3S", camera.menuValue(2001));
        // The menu key closes the drawer. No capture has run yet, so the timed state stays hidden.
        click(R.id.preview_title_menu);
        assertEquals(View.GONE, visibility(R.id.preview_timed_capture_state));

        // Photos every 3 s; the drawer and the carousel wait until they are stopped.
        click(R.id.preview_operation_record);
        waitFor(() -> visibility(R.id.preview_timed_capture_state) == View.VISIBLE);
        // Two photos on the TF card show that the timer fires more than once.
        waitFor(() -> files(StandInCamera.TF, "Photo") == 2);
        // While timed photos run, the menu key is refused with a toast instead of opening the
        // drawer.
        click(R.id.preview_title_menu);
        assertEquals(activity.getString(R.string.preview_tip_stop_photo), ShadowToast.getTextOfLatestToast());
        RecyclerView modes = activity.findViewById(R.id.preview_operation_mode_list);
        assertFalse(modes.getLayoutManager().canScrollHorizontally());

        click(R.id.preview_operation_record);
        waitFor(() -> visibility(R.id.preview_timed_capture_state) == View.GONE);
        assertTrue(modes.getLayoutManager().canScrollHorizontally());
    }

    @Test
    public void modePickedInTheCarouselReachesTheCamera() {
        open(1);
        RecyclerView modes = activity.findViewById(R.id.preview_operation_mode_list);
        // Taps the carousel entry that carries the photo group's label.
        MenuDrawerHost.findText(modes, activity.getString(R.string.unifiedlink_command_group_photo)).performClick();
        waitFor(() -> "12M".equals(text(R.id.preview_device_state_resolution)));

        assertEquals(0, camera.getWorkMode());
        // The audio key is hidden in photo mode, which is why the second-visit test checks it
        // again in video mode.
        assertEquals(View.INVISIBLE, visibility(R.id.preview_hotkey_audio));
    }

    @Test
    public void micPipAndIrLedKeysChangeTheCameraMenu() {
        open(1);
        click(R.id.preview_hotkey_audio);
        click(R.id.preview_hotkey_pip);
        click(R.id.preview_hotkey_ir_led);

        // All three keys were tapped 600 ms apart. The icons change only once the camera's answers
        // come back, hence the wait.
        waitFor(() -> icon(R.id.preview_hotkey_audio) == R.mipmap.ic_preview_audio_off
                && icon(R.id.preview_hotkey_ir_led) == R.mipmap.ic_preview_led_off);
        assertEquals("OFF", camera.menuValue(1007));
        assertEquals("OFF", camera.menuValue(1023));
        // The PIP value reaches the camera later than the other two, so it is waited for rather
        // than asserted.
        waitFor(() -> "1T1B".equals(camera.menuValue(1013)));
    }

    @Test
    public void batteryShowsLowWhenItFallsLowOnly() {
        open(1);
        // A rise to 100 leaves the icon on medium after a second. The icon only moves when the
        // level falls low.
        camera.setBattery(0, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(R.mipmap.ic_preview_battery_med, icon(R.id.preview_device_state_battery));

        // A fall to 15 is what turns the icon to low.
        camera.setBattery(2, 15);
        waitFor(() -> icon(R.id.preview_device_state_battery) == R.mipmap.ic_preview_battery_low);
    }

    @Test
    public void cardTakenOutAndPutBack() {
        open(1);
        camera.removeCard();
        waitFor(() -> visibility(R.id.preview_device_state_tf_card) == View.GONE);

        camera.insertCard();
        waitFor(() -> visibility(R.id.preview_device_state_tf_card) == View.VISIBLE);
        assertEquals(activity.getString(R.string.tip_tf_card_inserted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void secondVisitStartsFromTheCameraNotFromTheLastVisit() {
        // The preview's shared streams still hold the first visit's photo mode and menu list.
        open(0);
        controller.pause().stop().destroy();
        open(1);

        assertEquals(1, camera.getWorkMode());
        assertEquals("1080P30FPS", text(R.id.preview_device_state_resolution));
        assertEquals(View.VISIBLE, visibility(R.id.preview_hotkey_audio));
        // The drawer must list the video group, which it only does if its menu list was reloaded
        // for video.
        row(activity.getString(R.string.unifiedlink_command_group_video));
    }

    // --- the settings drawer

    private void openDrawer() {
        // The menu key opens the drawer. A second of looper time lets it settle, then the wait
        // covers the menu load.
        click(R.id.preview_title_menu);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> !loading.isShowing());
    }

    private View row(String name) {
        // Finds the drawer row whose name matches, among the rows of the menu list.
        return MenuDrawerHost.row(MenuDrawerHost.rows(activity.findViewById(R.id.menu_recyclerview)), name);
    }

    /** Taps a row of the drawer, named as the screen names it. */
    private void tap(int name) {
        row(activity.getString(name)).performClick();
        // Runs what the tap posted, such as opening a sub-list, a wheel or a dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View screen() {
        return activity.findViewById(android.R.id.content);
    }

    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Types into a setting's input dialog, which opens with the current value. */
    private void type(int setting, String current, String text) {
        tap(setting);
        // The EditText is found by the current value it opens with, so a wrong starting value
        // fails here.
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) MenuDrawerHost.findText(input.getWindow().getDecorView(), current)).setText(text);
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void drawerOptionTimeAndResetReachTheCamera() {
        open(1);
        openDrawer();
        tap(R.string.unifiedlink_command_group_video);

        tap(R.string.unifiedlink_command_video_resolution);
        // Index 2 on the resolution wheel is the option the screen and the camera both report as
        // "720P60FPS".
        MenuDrawerHost.wheels(screen()).get(0).setValue(2);
        activity.findViewById(R.id.tv_submit).performClick();
        waitFor(() -> "720P60FPS".equals(text(R.id.preview_device_state_resolution)));
        assertEquals("720P60FPS", camera.menuValue(1002));

        // The PIR interval on hour, minute and second wheels: 00:01:30.
        tap(R.string.unifiedlink_command_group_device);
        tap(R.string.unifiedlink_command_pir_interval);
        // Wheels 0, 1 and 2 are hours, minutes and seconds. Minute 1 and second 30 give
        // "00:01:30", and hours stay at 0.
        MenuDrawerHost.wheels(screen()).get(1).setValue(1);
        MenuDrawerHost.wheels(screen()).get(2).setValue(30);
        MenuDrawerHost.findText(screen(), activity.getString(R.string.ok)).performClick();
        waitFor(() -> "00:01:30".equals(camera.menuValue(1026)));

        // The reset reloads the menu while the drawer is open; the storage rows keep their form.
        camera.setCapacity(StandInCamera.EMMC, 2L << 30);
        tap(R.string.menu_command_reset);
        confirm();
        // The reset puts resolution back to 1080P30FPS and the PIR interval back to 00:00:30.
        waitFor(() -> "1080P30FPS".equals(text(R.id.preview_device_state_resolution)));
        assertEquals("1080P30FPS", camera.menuValue(1002));
        assertEquals("00:00:30", camera.menuValue(1026));
        String emmcSpace = activity.getString(R.string.unifiedlink_command_internal_card_space);
        waitFor(() -> "2.00G/2.00G".equals(MenuDrawerHost.value(row(emmcSpace))));
    }

    @Test
    public void drawerNameInputAndTfCardFormat() {
        // A photo is put on the TF card before opening, so the format has something to remove.
        camera.addPhoto(StandInCamera.TF);
        open(1);
        openDrawer();
        tap(R.string.unifiedlink_command_group_device);

        // The Wi-Fi password takes 8 to 32 characters.
        type(R.string.unifiedlink_command_wifi_pwd, "12345678", "1234");
        assertEquals(String.format(activity.getString(R.string.menu_input_dialog_less_input), 8),
                ShadowToast.getTextOfLatestToast());
        assertEquals("12345678", camera.getWifiPassword());
        // The refused input dialog is closed before the next setting is opened.
        ShadowDialog.getLatestDialog().dismiss();

        type(R.string.unifiedlink_command_device_name, "TrailCam", "Ridge");
        waitFor(() -> "Ridge".equals(camera.getName()));

        tap(R.string.unifiedlink_command_format_external_card);
        confirm();
        // The format is seen through the camera's own storage, where the Photo folder is emptied.
        waitFor(() -> files(StandInCamera.TF, "Photo") == 0);
        waitFor(() -> activity.getString(R.string.setting_success).equals(ShadowToast.getTextOfLatestToast()));
    }
}
