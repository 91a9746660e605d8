/*
 * Drives the home screen under Robolectric through a first start and a later one, as a person
 * meets them. A consent dialog comes first, then a storage permission request with a detail panel,
 * then the media folders; on a later start the splash starts an update check. Each test opens Home
 * with the ShellScreens helpers and acts on the shown dialog. It runs the main looper with idle()
 * and then checks the "privacy_policy_status" preference, toasts, view visibility, files on disk
 * and the setting tab's tip.
 */
package com.pelveren.lercenker.main.view;

import static com.pelveren.lercenker.main.view.ShellScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pelveren.lercenker.R;
import com.pelveren.lercenker.common.constant.FileConstant;
import com.pelveren.lercenker.common.util.SPUtil;
import com.pelveren.lercenker.common.view.TipRadioButton;
import com.pelveren.lercenker.main.livedata.FileMessageLiveData;
import com.pelveren.lercenker.main.service.UpdateService;
import com.pelveren.standin.network.ShadowCellularNetwork;
import com.pelveren.standin.update.StandInUpdateServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Home's consent, storage access and update notice, as a person meets them. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * Closing every screen after each test keeps an open activity or dialog from being found by
     * shownAlert in the next test.
     */
    @After
    public void tearDown() {
        closeScreens();
    }

    /**
     * Clicks the link in the consent dialog whose text contains the given text, then idles so the
     * navigation it triggers takes place; the cast assumes the message text is a Spanned.
     */
    private static void tapLink(AlertDialog dialog, String text) {
        TextView message = dialog.findViewById(R.id.policy_dialog_message);
        Spanned spanned = (Spanned) message.getText();
        int start = spanned.toString().indexOf(text);
        // A one-character range at the start of the match is enough to reach the ClickableSpan
        // that covers the link, and the first span found there is clicked.
        spanned.getSpans(start, start + 1, ClickableSpan.class)[0].onClick(message);
        idle();
    }

    @Test
    public void consentGivenIsStoredAndTheDialogGoes() {
        HomeActivity home = openHome().get();
        AlertDialog policy = shownAlert();

        // Accepting must close the dialog and store true; reading with a default of false means an
        // unset key fails the check.
        policy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertFalse(policy.isShowing());
        assertTrue(SPUtil.getInstance().getBoolean("privacy_policy_status", false));
        // Storage access is asked for next; the dialog does not come back with the file tab.
        assertTrue(shadowOf(home).getLastRequestedPermission().requestedPermissions.length > 0);
        // Leaving the file tab and coming back re-enters it, where the question would appear again
        // if consent had not been stored.
        home.findViewById(R.id.home_tab_setting).performClick();
        home.findViewById(R.id.home_tab_file).performClick();
        idle();
        assertNull(shownAlert());
    }

    @Test
    public void consentLinksOpenThePolicyAndTheAgreement() {
        HomeActivity home = openHome().get();

        // Opening a linked page hides the consent dialog; reading the policy or the agreement
        // never stores consent, which the last check confirms.
        tapLink(shownAlert(), home.getString(R.string.home_confirm_dialog_message_two));
        assertTrue(shownPage(home) instanceof PolicyFragment);
        assertNull(shownAlert());
        home.onBackPressed();
        idle();
        // Back on the file tab the question comes back.
        tapLink(shownAlert(), home.getString(R.string.home_confirm_dialog_message_three));
        assertTrue(shownPage(home) instanceof UserFragment);
        assertFalse(SPUtil.getInstance().getBoolean("privacy_policy_status", false));
    }

    @Test
    public void storageAllowedCreatesTheMediaFolders() {
        HomeActivity home = openHome().get();
        shownAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Before the permission answer the detail panel is shown; granting must hide it, toast
        // success and create all three media folders.
        assertEquals(View.VISIBLE, home.findViewById(R.id.home_permission_detail).getVisibility());

        answerPermissions(home, true);

        assertEquals(home.getString(R.string.get_permission_success), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, home.findViewById(R.id.home_permission_detail).getVisibility());
        assertTrue(new File(FileConstant.PHOTO_MEDIA_DIR_PATH).isDirectory());
        assertTrue(new File(FileConstant.VIDEO_MEDIA_DIR_PATH).isDirectory());
        assertTrue(new File(FileConstant.CUT_MEDIA_DIR_PATH).isDirectory());
    }

    @Test
    public void storageRefusedIsNotAskedAgain() {
        HomeActivity home = openHome().get();
        shownAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // Refusing toasts the storage reminder and hides the panel, and the next Home must not ask
        // again but repeats the reminder.
        answerPermissions(home, false);

        String remind = home.getString(R.string.get_permission_storage_remind);
        assertEquals(remind, ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, home.findViewById(R.id.home_permission_detail).getVisibility());
        // Clearing the recorded toasts ensures the reminder checked below comes from the second
        // Home and not from the first.
        ShadowToast.reset();
        HomeActivity again = openHome().get();
        assertNull(shadowOf(again).getLastRequestedPermission());
        assertEquals(remind, ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(shadows = ShadowCellularNetwork.class)
    public void anUpdateIsShownAsADialogAndADot() throws Exception {
        StandInUpdateServer server = StandInUpdateServer.start();
        // setProperty returns the earlier value, which the finally block puts back so later tests
        // see the machine's server again.
        String machineServer = System.setProperty("lercenker.update.server", server.getBaseUrl());
        // The update live data is a singleton that can hold a value from an earlier test in the
        // same process, so it is cleared before Home observes it.
        FileMessageLiveData.getInstance().getUpdateLiveData().setValue(null);
        try {
            // An earlier start: consent given and storage allowed.
            HomeActivity first = openHome().get();
            shownAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            answerPermissions(first, true);
            // Publishing only after the first start means that only the later start can find
            // version 1.2.0.
            server.publish("1", "Trail Hunter", "1.2.0", "Faster downloads", "下载更快", "下載更快");

            // This start: the splash starts the update check, the network comes up.
            open(WelcomeActivity.class, null);
            // The splash must start UpdateService before anything else; runStartedServices then
            // runs it, and the network comes up for the check.
            assertEquals(UpdateService.class.getName(), shadowOf(app()).peekNextStartedService().getComponent().getClassName());
            runStartedServices();
            networkComesUp();
            // The intent the splash starts next is the one used to open the second Home.
            Intent next = nextStartedActivity(4000);
            HomeActivity home = open(HomeActivity.class, next).get();
            idle();

            AlertDialog update = shownAlert();
            // The dialog shows the version name, a newline and the note, so "1.2.0" and "Faster
            // downloads" give "1.2.0\nFaster downloads".
            assertEquals("1.2.0\nFaster downloads",
                    ((TextView) update.findViewById(android.R.id.message)).getText().toString());
            assertTrue(((TipRadioButton) home.findViewById(R.id.home_tab_setting)).isTipOn());
        } finally {
            server.stop();
            System.setProperty("lercenker.update.server", machineServer);
        }
    }
}
