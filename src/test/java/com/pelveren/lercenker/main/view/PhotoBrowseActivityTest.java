/*
 * Walks the photo browser through a page of photos and date headers using its next and previous
 * keys, then reads back the result it hands to its caller. The same PhotoBrowseResultContract
 * builds the start intent and parses the result, so the test goes through the round trip a caller
 * makes. Photos are real JPEG copies in the phone's photo folder, so the screen decodes them for
 * real.
 */
package com.pelveren.lercenker.main.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.pelveren.lercenker.R;
import com.pelveren.lercenker.common.constant.FileConstant;
import com.pelveren.lercenker.common.entity.FileDetail;
import com.pelveren.lercenker.common.entity.MediaResult;
import com.pelveren.lercenker.common.entity.PhotoBrowseInput;
import com.pelveren.lercenker.main.contract.PhotoBrowseResultContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.Arrays;
import java.util.List;

/** Under native graphics, as the start draws its screens: the photos are decoded for real. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoBrowseActivityTest {

    /**
     * Copies the sample JPEG into the photo media folder under the given name and wraps the copy
     * in a FileDetail, with the copy's path given in both path arguments.
     */
    private static FileDetail localPhoto(String name) throws Exception {
        File file = MediaTestSupport.copy("sample_photo.jpg", FileConstant.PHOTO_MEDIA_DIR_PATH, name);
        return new FileDetail(name, false, null, true, file.getPath(), file.getPath(), null, false, "8KB", 0, "");
    }

    @Test
    public void stepsToTheNextAndPreviousPhotoSkippingTheDateHeaders() throws Exception {
        MediaTestSupport.alignStorage();
        // As a file page hands it over: date headers are null, the tapped photo is at 1.
        List<FileDetail> page = Arrays.asList(null, localPhoto("20240102_030405.JPG"),
                localPhoto("20240102_030406.JPG"), null, localPhoto("20240101_090000.JPG"));
        // The contract that builds the intent also parses the result later, so both ends use one
        // encoding.
        PhotoBrowseResultContract contract = new PhotoBrowseResultContract();
        Intent intent = contract.createIntent(ApplicationProvider.getApplicationContext(), new PhotoBrowseInput(1, page));
        PhotoBrowseActivity activity = Robolectric.buildActivity(PhotoBrowseActivity.class, intent).setup().get();
        TextView title = activity.findViewById(R.id.photo_browse_header_title);
        assertEquals("20240102_030405.JPG", title.getText().toString());

        // Traced from index 1, next goes to 2, skips the null at 3 to reach 4, then stays on 4
        // because it is last. Previous skips 3 back to 2, then goes to 1, then stays on 1 because
        // the only entry before it is a header.
        String[] afterEachClick = {"20240102_030406.JPG", "20240101_090000.JPG", "20240101_090000.JPG",
                "20240102_030406.JPG", "20240102_030405.JPG", "20240102_030405.JPG"};
        int[] clicks = {R.id.photo_browse_next, R.id.photo_browse_next, R.id.photo_browse_next,
                R.id.photo_browse_previous, R.id.photo_browse_previous, R.id.photo_browse_previous};
        for (int i = 0; i < clicks.length; i++) {
            // one tap at a time: the keys drop a second tap within 500 ms
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            activity.findViewById(clicks[i]).performClick();
            assertEquals("click " + i, afterEachClick[i], title.getText().toString());
        }

        // Back ends the screen with a result while it shows the photo at 1, and nothing was
        // deleted.
        activity.onBackPressed();
        MediaResult result = contract.parseResult(shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        assertFalse(result.isDeleteEvent());
        assertEquals(1, result.getPosition());
    }
}
