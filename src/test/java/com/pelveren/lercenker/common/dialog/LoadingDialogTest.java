/*
 * Checks that the app-wide LoadingDialog shows a dialog on the resumed activity and hides it on
 * cancel. It also checks that once that activity is destroyed, a further show creates no dialog at
 * all. The destroy must come after cancel and before the last show.
 */
package com.pelveren.lercenker.common.dialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import androidx.test.core.app.ApplicationProvider;

import com.pelveren.lercenker.base.TestMVPActivity;
import com.pelveren.lercenker.common.util.SPUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoadingDialogTest {

    @Test
    public void showsAndCancelsOnTheActivityInFront() {
        SPUtil.getInstance().init(ApplicationProvider.getApplicationContext());
        // setup() takes the activity through create, start and resume, so it is the activity in
        // front when show is called.
        ActivityController<TestMVPActivity> controller = Robolectric.buildActivity(TestMVPActivity.class).setup();

        LoadingDialog.getInstance().show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        LoadingDialog.getInstance().cancel();
        assertFalse(dialog.isShowing());

        // Once its activity is gone the dialog is released, and show has nothing to show on.
        controller.pause().stop().destroy();
        // Clearing Robolectric's record of dialogs means the null check below proves the second
        // show made none, instead of finding the cancelled one.
        ShadowDialog.reset();
        LoadingDialog.getInstance().show();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
