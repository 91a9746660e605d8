/*
 * Checks the file tab's local pages at a phone-sized screen by writing files into the media
 * folders and reading the lists back as they appear. Each file gets a chosen modification day, and
 * the rows are read in screen order as date headers interleaved with file names. setUp gives
 * consent and storage access and empties the folders before every test, so files from other tests
 * never appear in the rows. The lists fill in after Home opens, so each check first waits for an
 * expected row. One test deletes a photo through the media-delete screen's result, and the other
 * opens the cut-video page and goes back.
 */
package com.pelveren.lercenker.main.view;

import static com.pelveren.lercenker.main.view.ShellScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;
import com.pelveren.android.androidfit.MediaDeleteActivity;
import com.pelveren.lercenker.R;
import com.pelveren.lercenker.common.constant.FileConstant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** The file tab's pages on the phone: the downloaded files and the cut videos. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class LocalFilesTest {

    /**
     * The text views read from each row: a date header's text and a file item's name, so a header
     * and its files come out one after the other.
     */
    private static final int[] ROW_TEXTS = {R.id.tv_file_list_date, R.id.tv_file_item_name};

    @Before
    public void setUp() {
        consentAndStorageGiven();
        emptyMediaFolders();
    }

    @After
    public void tearDown() {
        closeScreens();
    }

    /**
     * Writes 64 zero bytes to dir/name, making parent folders as needed, and sets the modification
     * time to 10:00:00 on the given day of one fixed month. Only the day differs between files,
     * e.g. day 6 is exactly one day older than day 7.
     */
    private static File download(String dir, String name, int day) throws Exception {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        Calendar calendar = Calendar.getInstance();
        calendar.set(2024, Calendar.MAY, day, 10, 0, 0);
        file.setLastModified(calendar.getTimeInMillis());
        return file;
    }

    private static List<String> rowsOnScreen(Activity activity) {
        return shownTexts(activity, ROW_TEXTS);
    }

    @Test
    public void downloadsAreListedByDateAndOneIsDeleted() throws Exception {
        File older = download(FileConstant.PHOTO_MEDIA_DIR_PATH, "20240506100000_PICT0001.JPG", 6);
        File newer = download(FileConstant.PHOTO_MEDIA_DIR_PATH, "20240507100000_PICT0002.JPG", 7);
        download(FileConstant.VIDEO_MEDIA_DIR_PATH, "20240507110000_MOVI0003.MP4", 7);
        HomeActivity home = openHome().get();

        // The first page lists only videos: one day-7 header and the MOVI file, even though two
        // photos are also on disk.
        waitFor(() -> rowsOnScreen(home).contains("20240507110000_MOVI0003.MP4"));
        assertEquals(Arrays.asList("2024/05/07", "20240507110000_MOVI0003.MP4"), rowsOnScreen(home));
        TabLayout tabs = home.findViewById(R.id.tl_file_tabs);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(1).performClick();
        waitFor(() -> rowsOnScreen(home).contains("20240506100000_PICT0001.JPG"));
        // Photos are listed newest day first, each header directly before that day's files.
        assertEquals(Arrays.asList("2024/05/07", "20240507100000_PICT0002.JPG", "2024/05/06", "20240506100000_PICT0001.JPG"),
                rowsOnScreen(home));

        // Enters edit mode, selects the day-7 photo, presses delete and confirms the question.
        tap(home, R.id.cb_file_header_edit);
        tapRow(home, "20240507100000_PICT0002.JPG");
        tap(home, R.id.rl_file_footer_delete);
        shownAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The system screen that deletes media runs and answers Home.
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        Activity deleter = open(MediaDeleteActivity.class, started.intent).get();
        shadowOf(home).receiveResult(started.intent, shadowOf(deleter).getResultCode(), shadowOf(deleter).getResultIntent());
        waitFor(() -> !rowsOnScreen(home).contains("20240507100000_PICT0002.JPG"));

        // Only the selected file leaves the disk, and with it the day-7 header, because no other
        // photo has that day.
        assertFalse(newer.exists());
        assertTrue(older.exists());
        assertEquals(Arrays.asList("2024/05/06", "20240506100000_PICT0001.JPG"), rowsOnScreen(home));
    }

    @Test
    public void cutVideosHaveTheirOwnPage() throws Exception {
        download(FileConstant.CUT_MEDIA_DIR_PATH, "2024_0505_120000.mp4", 5);
        HomeActivity home = openHome().get();

        // The crop icon in the file header opens the page that lists the cut folder.
        tap(home, R.id.iv_file_header_crop);
        waitFor(() -> rowsOnScreen(home).contains("2024_0505_120000.mp4"));

        // On that page the title switches to the processed heading and the bottom navigation is
        // hidden; going back restores the normal heading.
        assertTrue(shows(home, home.getString(R.string.file_head_title_local_processed)));
        assertEquals(View.GONE, home.findViewById(R.id.home_navigation_layout).getVisibility());
        home.onBackPressed();
        idle();
        assertTrue(shows(home, home.getString(R.string.file_head_title_local_normal)));
    }
}
