/*
 * Builds the settings drawer through MenuDrawerHost from StandInCamera's menus in a given work
 * mode, then reads and taps rows by their shown names. Menus and work mode set on
 * PreviewLiveDataManager's live data regroup the drawer. An option picked in the drawer goes to
 * the camera and comes back as a toast, a reset state and a re-read row value. Each test opens its
 * own host.
 */
package com.pelveren.lercenker.main.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.pelveren.lercenker.R;
import com.pelveren.lercenker.common.entity.WorkMode;
import com.pelveren.lercenker.main.livedata.PreviewLiveDataManager;
import com.pelveren.lercenker.main.view.MenuDrawerHost;
import com.pelveren.open.link.LinkMenu;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The drawer's presenter with the stand-in camera: how the camera's settings are grouped and shown,
 * and what a changed option does.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuPresenterTest {

    /**
     * Set by each test and closed after it, even when the test fails.
     */
    private MenuDrawerHost host;

    @After
    public void tearDown() {
        if (host != null) {
            host.close();
        }
    }

    @Test
    public void settingsAreGroupedByOrderRangeAndWorkMode() {
        // Mode 1 with parent -1 is recording, so the groups are video, quality and device, with no
        // photo group.
        host = new MenuDrawerHost(new WorkMode(1, -1));
        String video = host.string(R.string.unifiedlink_command_group_video);
        String photo = host.string(R.string.unifiedlink_command_group_photo);
        String quality = host.string(R.string.unifiedlink_command_group_quality);
        String device = host.string(R.string.unifiedlink_command_group_device);
        // No group is open yet, so only the group headers are rows.
        assertEquals(List.of(video, quality, device), host.rowNames());

        // An order on a range's edge belongs to no group.
        List<LinkMenu> menus = host.cameraMenus();
        LinkMenu edge = new LinkMenu();
        edge.setCmd(1099);
        edge.setName("Edge");
        edge.setOrder(200);
        menus.add(edge);
        // The extra menu enters through the live data the presenter reads, not through the camera.
        PreviewLiveDataManager.MenuListStateLiveData().setValue(menus);
        // Timed photo, 2001 with parent 0, puts the drawer into photo, so the photo group replaces
        // the video one.
        PreviewLiveDataManager.WorkModeStateLiveData().setValue(new WorkMode(2001, 0));
        assertEquals(List.of(photo, quality, device), host.groupNames());

        // Opening the three groups lists photo settings, then quality settings, then the device
        // header, in the order asserted below.
        host.tap(photo);
        host.tap(quality);
        host.tap(device);
        List<String> names = host.rowNames();
        assertEquals(List.of(photo, "Photo Resolution", "Timed Photo", "Burst", "Photo Quality", "Photo Stamp",
                quality, "EV", "White Balance", "ISO", "Sharpness", device), names.subList(0, 12));
        assertFalse(names.contains("Edge"));
        // Video settings drop out of the drawer in photo mode.
        assertFalse(names.contains("Video Resolution"));
    }

    @Test
    public void hiddenCommandsAndDisplayOnlyRows() {
        host = new MenuDrawerHost(new WorkMode(1, -1));
        host.tap(host.string(R.string.unifiedlink_command_group_video));
        host.tap(host.string(R.string.unifiedlink_command_group_device));
        List<String> names = host.rowNames();

        // 1041 to 1045 are never shown.
        for (String hidden : new String[]{"Camera Password", "Camera Password Value", "Temperature Unit", "Wi-Fi LED"}) {
            assertFalse(hidden, names.contains(hidden));
        }
        // The hidden rows are missing altogether, while this nearby Wi-Fi setting is still listed.
        assertTrue(names.contains("Wi-Fi Auto Off"));
        // Storage space and firmware version are shown only; the Wi-Fi rows open without an arrow.
        for (String shown : new String[]{"Internal Storage", "TF Card", "Firmware Version"}) {
            assertFalse(shown, host.row(shown).isClickable());
            // The arrow stays in the layout but INVISIBLE, so display-only rows keep their
            // alignment.
            assertEquals(View.INVISIBLE, host.row(shown).findViewById(R.id.menu_child_arrow).getVisibility());
        }
        assertEquals("4.00G/4.00G", host.value("Internal Storage"));
        assertEquals("TH-CAM V1.0.4", host.value("Firmware Version"));
        // The Wi-Fi password row still takes taps even though it shows no arrow.
        assertTrue(host.row("Wi-Fi Password").isClickable());
        assertEquals(View.INVISIBLE, host.row("Wi-Fi Password").findViewById(R.id.menu_child_arrow).getVisibility());
        assertEquals(View.VISIBLE, host.row("PIR Sensitivity").findViewById(R.id.menu_child_arrow).getVisibility());
        // The value goes through the seconds string resource with the camera's 60.
        assertEquals(String.format(host.string(R.string.menu_input_second), "60"), host.value("Video Length"));
    }

    /** Picks an option of a setting in the option picker and confirms it. */
    private void pick(String setting, String option) {
        host.tap(setting);
        // The picker is the first NumberPicker on the screen the tap opened, and the option is set
        // by its index among the shown values.
        android.widget.NumberPicker wheel = MenuDrawerHost.wheels(host.screen()).get(0);
        List<String> shown = new ArrayList<>(List.of(wheel.getDisplayedValues()));
        wheel.setValue(shown.indexOf(option));
        // Nothing reaches the camera until submit is clicked.
        host.activity.findViewById(R.id.tv_submit).performClick();
    }

    @Test
    public void optionChangeIsSentToTheCameraAndReadBack() {
        host = new MenuDrawerHost(new WorkMode(1, -1));
        host.tap(host.string(R.string.unifiedlink_command_group_video));
        assertEquals("3MIN", host.value("Loop Recording"));

        pick("Loop Recording", "5MIN");

        // The change is sent asynchronously, so the test waits for the row to show the new value.
        MenuDrawerHost.waitFor(() -> "5MIN".equals(host.value("Loop Recording")));
        assertEquals("5MIN", host.camera.menuValue(1001));
        // Index 3 is the camera's active option after the change; both its stored value and the
        // menu's active index must agree.
        assertEquals(3, host.cameraMenu(1001).getActive());
        assertEquals(host.string(R.string.setting_success), ShadowToast.getTextOfLatestToast());
        // A plain change leaves the reset state at 0; the 10903 answer below sets it to 1 instead.
        assertEquals(Integer.valueOf(0), PreviewLiveDataManager.ResetStateLiveData().getValue());
    }

    @Test
    public void menuUpgradeAnswerAsksForAReset() {
        host = new MenuDrawerHost(new WorkMode(1, -1));
        host.tap(host.string(R.string.unifiedlink_command_group_device));

        // Switching the IR LED off takes its brightness setting away: the camera answers 10903.
        pick("IR LED", "OFF");

        MenuDrawerHost.waitFor(() -> Integer.valueOf(1).equals(PreviewLiveDataManager.ResetStateLiveData().getValue()));
        assertEquals("OFF", host.camera.menuValue(1023));
        // After the reset the camera reports menu 1024 as disabled.
        assertFalse(host.cameraMenu(1024).isEnabled());
        // 10903 is not treated as a failure, so the fail toast must not appear.
        assertNotEquals(host.string(R.string.setting_fail), ShadowToast.getTextOfLatestToast());
    }
}
