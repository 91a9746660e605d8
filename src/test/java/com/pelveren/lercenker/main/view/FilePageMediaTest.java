/*
 * Runs the media screens that a file page opens, as whole flows. A camera video is played,
 * downloaded, shared and deleted from DeviceFileActivity; local photos are browsed, shared and
 * deleted from Home's photo tab; a local video is trimmed into the cut folder. Each screen is
 * opened by hand from the intent its opener started, and answer() hands the closed screen's result
 * back through receiveResult, so the opener's result handling runs as it would on a phone. The
 * static helpers come from ShellScreens, and @Config fixes the screen size and density.
 */
package com.pelveren.lercenker.main.view;

import static com.pelveren.lercenker.main.view.ShellScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;
import com.pelveren.android.androidfit.MediaDeleteActivity;
import com.pelveren.lercenker.R;
import com.pelveren.lercenker.common.constant.FileConstant;
import com.pelveren.lercenker.common.dialog.LoadingDialog;
import com.pelveren.lercenker.common.view.VideoView;
import com.pelveren.lercenker.model.RxLinkSDK;
import com.pelveren.open.link.LinkCode;
import com.pelveren.standin.camera.StandInCamera;

import io.reactivex.observers.TestObserver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Jobs 25-27 as a person does them, from a tap on a file page: play, browse, trim. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp-xxhdpi")
public class FilePageMediaTest {

    @Before
    public void setUp() {
        // Frames come as the clock reaches them, as on a phone, so the players' animations end.
        ShadowChoreographer.setPaused(true);
        LoadingDialog.getInstance().clear();
        MediaTestSupport.alignStorage();
        emptyMediaFolders();
        consentAndStorageGiven();
    }

    @After
    public void tearDown() {
        closeScreens();
    }

    private static List<String> rows(Activity page) {
        // Date rows and file names come back together in screen order, so a check covers both the
        // grouping and the order.
        return shownTexts(page, R.id.tv_file_list_date, R.id.tv_file_item_name);
    }

    /** Taps a key after the 500 ms in which the screens drop a second tap. */
    private static void press(Activity screen, int id) {
        // One simulated second passes before the tap, so the screens' 500 ms guard has always run
        // out.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        tap(screen, id);
    }

    /** Confirms the question on top. */
    private static void confirm() {
        // Idling before the click lets the alert appear; idling after it lets the click's work
        // run.
        idle();
        shownAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Hands the closed screen's answer back to the one that opened it. */
    private static void answer(Activity opener, ShadowActivity.IntentForResult request, Activity screen) {
        // The screen must already be finishing, and its result code and intent are delivered for
        // the request the opener made.
        assertTrue(screen.isFinishing());
        shadowOf(opener).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
    }

    @Test
    public void aCameraVideoPlaysFromTheCameraFilePageIsDownloadedSharedAndDeleted() throws Exception {
        StandInCamera camera = StandInCamera.getInstance();
        camera.reset();
        // The camera file gets the sample's real bytes so the player can start it; the second,
        // generated video is the row that must remain at the end.
        File onCamera = camera.addFile(StandInCamera.TF, LinkCode.DirType.LINK_DIR_VIDEO, "MOVI0001.MP4",
                Files.readAllBytes(MediaTestSupport.copy("sample_10s.mp4", app().getCacheDir().getPath(), "s.mp4").toPath()));
        File kept = camera.addVideo(StandInCamera.TF, 5);
        RxLinkSDK.configNetChannel();
        TestObserver<?> connect = RxLinkSDK.connect().test();
        waitFor(() -> connect.valueCount() > 0);
        // the preview's file key
        Activity preview = open(Activity.class, null).get();
        // No device info is passed here, unlike DeviceFilePageTest.
        DeviceFileActivity.go(preview, 1, null);
        DeviceFileActivity page = open(DeviceFileActivity.class, shadowOf(preview).getNextStartedActivity()).get();
        waitFor(() -> rows(page).contains("MOVI0001.MP4"));

        tapRow(page, "MOVI0001.MP4");
        // The row tap starts the player for a result, and that request is kept for answer() later.
        ShadowActivity.IntentForResult request = shadowOf(page).getNextStartedActivityForResult();
        VideoPlaybackActivity player = open(VideoPlaybackActivity.class, request.intent).get();
        waitFor(((VideoView) player.findViewById(R.id.video_playback_videoview))::isPlaying);
        View share = player.findViewById(R.id.video_playback_file_share);
        press(player, R.id.video_playback_file_download);
        // The share key becoming visible marks the end of the download; setUp emptied the folder,
        // so exactly one file must be there.
        waitFor(() -> share.getVisibility() == View.VISIBLE);
        File[] downloads = new File(FileConstant.VIDEO_MEDIA_DIR_PATH).listFiles();
        assertEquals(1, downloads.length);
        // the copy the page knows as this file's own: shared under its name
        press(player, R.id.video_playback_file_share);
        // The share goes through a chooser, whose wrapped intent is held in EXTRA_INTENT.
        Intent send = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("content://com.pelveren.hunter.fileprovider/video/" + downloads[0].getName()),
                send.getParcelableExtra(Intent.EXTRA_STREAM));

        press(player, R.id.video_playback_file_delete);
        confirm();
        waitFor(player::isFinishing);
        assertEquals(player.getString(R.string.delete_completed), ShadowToast.getTextOfLatestToast());
        // The delete removes the file on the camera but leaves the local download in place.
        assertFalse(onCamera.exists());
        assertTrue(downloads[0].exists());
        answer(page, request, player);
        // Once the result is handed back, the page shows its first date row and the kept video,
        // and the deleted one is gone.
        assertEquals(Arrays.asList(rows(page).get(0), kept.getName()), rows(page));
    }

    private static File photo(String name, int day, int hour) throws Exception {
        File file = MediaTestSupport.copy("sample_photo.jpg", FileConstant.PHOTO_MEDIA_DIR_PATH, name);
        Calendar calendar = Calendar.getInstance();
        // With these times, PICT0003 (7th, 10:00) is the newest, then PICT0002 (7th, 09:00), then
        // PICT0001 (6th), so Next from PICT0003 shows PICT0002.
        calendar.set(2024, Calendar.MAY, day, hour, 0, 0);
        file.setLastModified(calendar.getTimeInMillis());
        return file;
    }

    @Test
    public void photosAreBrowsedFromThePhotoTabSharedAndOneDeletedThereLeavesThePage() throws Exception {
        photo("PICT0001.JPG", 6, 10);
        File deleted = photo("PICT0002.JPG", 7, 9);
        photo("PICT0003.JPG", 7, 10);
        HomeActivity home = openHome().get();
        TabLayout tabs = home.findViewById(R.id.tl_file_tabs);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(1).performClick();
        waitFor(() -> rows(home).contains("PICT0001.JPG"));

        tapRow(home, "PICT0003.JPG");
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        PhotoBrowseActivity browser = open(PhotoBrowseActivity.class, request.intent).get();
        TextView title = browser.findViewById(R.id.photo_browse_header_title);
        assertEquals("PICT0003.JPG", title.getText().toString());
        press(browser, R.id.photo_browse_next);
        assertEquals("PICT0002.JPG", title.getText().toString());
        press(browser, R.id.photo_browse_share);
        Intent send = shadowOf(browser).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("content://com.pelveren.hunter.fileprovider/photo/PICT0002.JPG"), send.getParcelableExtra(Intent.EXTRA_STREAM));

        press(browser, R.id.photo_browse_delete);
        confirm();
        // The system screen that deletes media runs and answers the browser.
        ShadowActivity.IntentForResult delete = shadowOf(browser).getNextStartedActivityForResult();
        // The delete screen's answer goes to the browser first, and only then does the browser's
        // answer go to Home; that is the order results arrive in on a phone.
        answer(browser, delete, open(MediaDeleteActivity.class, delete.intent).get());
        assertFalse(deleted.exists());
        answer(home, request, browser);
        // The 7th keeps its date row because PICT0003 is still there; PICT0002 has left the list.
        assertEquals(Arrays.asList("2024/05/07", "PICT0003.JPG", "2024/05/06", "PICT0001.JPG"), rows(home));
    }

    @Test
    public void aVideoTrimmedFromTheVideoTabIsListedOnTheCutVideoPage() throws Exception {
        File video = MediaTestSupport.copy("sample_10s.mp4", FileConstant.VIDEO_MEDIA_DIR_PATH, "20240507100000_MOVI0001.MP4");
        HomeActivity home = openHome().get();
        waitFor(() -> rows(home).contains(video.getName()));

        tapRow(home, video.getName());
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        VideoPlaybackActivity player = open(VideoPlaybackActivity.class, request.intent).get();
        waitFor(((VideoView) player.findViewById(R.id.video_playback_videoview))::isPlaying);
        press(player, R.id.video_playback_header_cut);
        VideoTrimActivity trimmer = open(VideoTrimActivity.class, shadowOf(player).getNextStartedActivityForResult().intent).get();
        ViewGroup rangeBar = trimmer.findViewById(R.id.video_trim_rangeseekbar_container);
        // The cut is pressed only after the range bar has its single child laid out with a width.
        waitFor(() -> rangeBar.getChildCount() == 1 && rangeBar.getChildAt(0).getWidth() > 0);
        press(trimmer, R.id.video_trim_header_cut);
        // The cut is written by the time the press returns, so the cut folder already holds
        // exactly one file.
        File[] cuts = new File(FileConstant.CUT_MEDIA_DIR_PATH).listFiles();
        assertEquals(1, cuts.length);
        press(trimmer, R.id.video_trim_header_back);
        assertTrue(trimmer.isFinishing());
        press(player, R.id.video_playback_header_back);
        answer(home, request, player);

        // The crop key switches Home to the processed list; its two rows are one date row and the
        // cut file, under the local-processed title.
        press(home, R.id.iv_file_header_crop);
        waitFor(() -> rows(home).contains(cuts[0].getName()));
        assertEquals(2, rows(home).size());
        assertTrue(shows(home, home.getString(R.string.file_head_title_local_processed)));
    }
}
