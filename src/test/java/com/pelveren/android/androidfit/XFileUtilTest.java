/*
 * Robolectric test of XFileUtil.delete. It creates an empty photo in the media folder and calls
 * delete from a test activity. It then plays the system's part: it launches the requested
 * MediaDeleteActivity and hands its result back. It checks request code 110 at both ends, that the
 * deleter finishes at once, and that the file is gone with RESULT_OK.
 */
package com.pelveren.android.androidfit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import androidx.test.core.app.ApplicationProvider;

import com.pelveren.lercenker.base.TestMVPActivity;
import com.pelveren.lercenker.common.constant.FileConstant;
import com.pelveren.lercenker.common.util.SPUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class XFileUtilTest {

    @Test
    public void deleteEndsInResult110() throws Exception {
        SPUtil.getInstance().init(ApplicationProvider.getApplicationContext());
        TestMVPActivity activity = Robolectric.buildActivity(TestMVPActivity.class).setup().get();
        File photo = new File(FileConstant.PHOTO_MEDIA_DIR_PATH, "20240102_030405.JPG");
        // mkdirs returns false when the folder already exists, hence the isDirectory fallback.
        assertTrue(photo.getParentFile().mkdirs() || photo.getParentFile().isDirectory());
        // createNewFile fails if the file is left over from an earlier run, so the folder must
        // start without it.
        assertTrue(photo.createNewFile());

        XFileUtil.delete(activity, photo.getAbsolutePath());

        // The system runs the screen XFileUtil started, then hands its result back.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(110, started.requestCode);
        Activity deleter = Robolectric.buildActivity(MediaDeleteActivity.class, started.intent).setup().get();
        // The deleter has to finish within setup, so its result is ready to pass back.
        assertTrue(deleter.isFinishing());
        shadowOf(activity).receiveResult(started.intent, shadowOf(deleter).getResultCode(), shadowOf(deleter).getResultIntent());

        assertFalse(photo.exists());
        assertEquals(110, activity.lastRequestCode);
        assertEquals(Activity.RESULT_OK, activity.lastResultCode);
    }
}
