/*
 * Taps the drawer's device settings and the pickers and dialogs they open, with a MenuDrawerHost
 * built before each test and closed after it. setUp opens the device group so its rows are in the
 * list. One test sets a monitoring period through a slot wheel, a start-time picker over the
 * screen and an end-time picker in a dialog, then reads the stored value back from the camera. The
 * other shows that the reset and format confirmations share one dialog whose title is replaced.
 */
package com.pelveren.lercenker.main.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pelveren.lercenker.R;
import com.pelveren.lercenker.common.entity.WorkMode;
import com.pelveren.lercenker.model.RxLinkSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The drawer's dialogs and pickers, driven as a person taps them. */
@RunWith(RobolectricTestRunner.class)
public class MenuFragmentTest {

    private MenuDrawerHost host;

    @Before
    public void setUp() {
        host = new MenuDrawerHost(new WorkMode(1, -1));
        host.tap(host.string(R.string.unifiedlink_command_group_device));
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * The first wheel found is taken as hours and the second as minutes, in the order wheels
     * returns them.
     */
    private static void setTime(List<NumberPicker> wheels, int hours, int minutes) {
        wheels.get(0).setValue(hours);
        wheels.get(1).setValue(minutes);
    }

    @Test
    public void monitoringPeriodTakesSlotThenStartThenEndTime() {
        // cmd 1028 is set to ON at the camera before its period row is tapped.
        MenuDrawerHost.await(RxLinkSDK.setMenuState(1028, "ON"));
        host.tap("Monitoring Period Time");
        // Slot value 1 picks the second option of cmd 1029, which the end of the test checks while
        // option 0 keeps its value.
        MenuDrawerHost.wheels(host.screen()).get(0).setValue(1);
        host.activity.findViewById(R.id.tv_submit).performClick();

        // The start-time picker, over the screen.
        assertNotNull(MenuDrawerHost.findText(host.screen(), host.string(R.string.menu_input_dialog_start_time)));
        setTime(MenuDrawerHost.wheels(host.screen()), 21, 30);
        // This OK button uses the app's own string; the dialog below uses Android's.
        MenuDrawerHost.findText(host.screen(), host.string(R.string.ok)).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The end-time picker, in a dialog.
        Dialog end = ShadowDialog.getLatestDialog();
        TextView endTitle = MenuDrawerHost.findText(end.getWindow().getDecorView(), host.string(R.string.menu_input_dialog_end_time));
        assertNotNull(endTitle);
        setTime(MenuDrawerHost.wheels(end.getWindow().getDecorView()), 5, 15);
        MenuDrawerHost.findText(end.getWindow().getDecorView(), host.activity.getString(android.R.string.ok)).performClick();

        // Start and end join with a hyphen, so 21:30 and 05:15 give "21:30-05:15", with the end
        // earlier than the start.
        MenuDrawerHost.waitFor(() -> "21:30-05:15".equals(host.cameraMenu(1029).getOptions().get(1).getName()));
        assertEquals("08:00-18:00", host.cameraMenu(1029).getOptions().get(0).getName());
    }

    @Test
    public void systemResetAndFormatEachSetOnlyTheTitleOfTheDialogTheyShare() {
        host.tap("System Reset");

        // The cast assumes the latest dialog is an AppCompat AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals(host.string(R.string.menu_confirm_dialog_message_reset), title.getText().toString());

        // The title view kept from the reset dialog is read again after the format tap, which only
        // works if both use the same dialog.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // The format dialog that follows shows its own question, with nothing left of the reset.
        host.tap("Format TF Card");
        assertEquals(host.string(R.string.menu_confirm_dialog_message_format_tf_card), title.getText().toString());
        // The message view is hidden, so nothing from the reset question stays visible.
        assertFalse(dialog.findViewById(android.R.id.message).isShown());
    }
}
