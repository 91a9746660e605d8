/*
 * Drives VideoPlaybackActivity under Robolectric through the same contract a file page uses:
 * createIntent builds the launch intent, the activity is set up from it, and parseResult turns
 * what it finishes with into a MediaResult. The main looper's clock only moves when a test
 * advances it, so video position, dialogs and taps progress only as idle() lets time pass. The
 * local cases copy a 10 s sample into the video folder. The camera case serves that sample from
 * StandInCamera through RxLinkSDK and checks that downloading swaps the download key for share.
 * Each test opens a fresh activity with open() before touching player or videoView.
 */
package com.pelveren.lercenker.main.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import com.hjq.toast.ToastUtils;
import com.pelveren.android.androidfit.MediaDeleteActivity;
import com.pelveren.android.corebase.download.XDownload;
import com.pelveren.lercenker.R;
import com.pelveren.lercenker.common.constant.FileConstant;
import com.pelveren.lercenker.common.entity.FileDetail;
import com.pelveren.lercenker.common.entity.MediaResult;
import com.pelveren.lercenker.common.entity.VideoPlaybackInput;
import com.pelveren.lercenker.common.util.PermissionUtil;
import com.pelveren.lercenker.common.view.VideoView;
import com.pelveren.lercenker.main.contract.VideoPlaybackResultContract;
import com.pelveren.lercenker.model.RxLinkSDK;
import com.pelveren.open.link.Link;
import com.pelveren.open.link.LinkCode;
import com.pelveren.open.link.LinkFile;
import com.pelveren.open.link.LinkResult;
import com.pelveren.standin.camera.StandInCamera;

import io.reactivex.Observable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/** The video player as a file page opens it, through VideoPlaybackResultContract. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlaybackActivityTest {

    private final VideoPlaybackResultContract contract = new VideoPlaybackResultContract();
    private final Application app = RuntimeEnvironment.getApplication();
    private VideoPlaybackActivity player;
    private VideoView videoView;

    @Before
    public void setUp() {
        // Frames are posted as the fake clock reaches them, so nothing animates or plays unless a
        // test idles the main looper.
        ShadowChoreographer.setPaused(true);
        ToastUtils.init(app);
        MediaTestSupport.alignStorage();
    }

    private void open(FileDetail detail) throws InterruptedException {
        // Position 4 travels in the input and must come back in the MediaResult, as the delete
        // test checks.
        Intent intent = contract.createIntent(app, new VideoPlaybackInput(4, detail));
        player = Robolectric.buildActivity(VideoPlaybackActivity.class, intent).setup().get();
        videoView = player.findViewById(R.id.video_playback_videoview);
        // Tests go on only once playback has begun, so positions measured afterwards count from a
        // running video.
        MediaTestSupport.waitFor(videoView::isPlaying);
    }

    private FileDetail localVideo() throws Exception {
        File video = MediaTestSupport.copy("sample_10s.mp4", FileConstant.VIDEO_MEDIA_DIR_PATH, "2024_0102_030405.MP4");
        // The local path fills both the path slot and the play address slot; the size string is
        // the file's byte length.
        return new FileDetail(video.getName(), false, null, true, video.getPath(), video.getPath(), null, false,
                String.valueOf(video.length()), 0, "2024/01/02 03:04:05");
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Reads the result as the file page would; it only means something once the activity has
     * called finish, hence the check.
     */
    private MediaResult result() {
        assertTrue(player.isFinishing());
        return contract.parseResult(shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
    }

    @Test
    public void aLocalVideoPlaysPausesAndSeeks() throws Exception {
        open(localVideo());
        // The sample is exactly 10 s, reported in milliseconds.
        assertEquals(10_000, videoView.getDuration());
        idle(2000);
        // Two seconds of fake time have passed, so playback has moved at least that far.
        assertTrue(videoView.getCurrentPosition() >= 2000);

        player.findViewById(R.id.media_controller_play).performClick();
        assertFalse(videoView.isPlaying());
        long paused = videoView.getCurrentPosition();
        idle(1000);
        // While paused, the position stays fixed even as another second of clock runs.
        assertEquals(paused, videoView.getCurrentPosition());

        // a tap at three quarters of the seek bar
        SeekBar seekBar = player.findViewById(R.id.media_controller_seekbar);
        // On a bar whose progress spans 10000 ms, three quarters is about 7500; the 6000 to 9000
        // window allows for the bar's padding shifting where x lands.
        float x = seekBar.getWidth() * 0.75f;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same x, 50 ms apart, make a tap; y 5 lies inside the bar.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 5, 0));
        int target = seekBar.getProgress();
        assertTrue(target > 6000 && target < 9000);
        // Progress is in milliseconds, so the video jumps to exactly the tapped value.
        assertEquals(target, videoView.getCurrentPosition());

        player.findViewById(R.id.media_controller_play).performClick();
        idle(500);
        assertTrue(videoView.isPlaying());
        // Resumed playback follows the fake clock exactly: for a target of 7500, the position 500
        // ms later is 8000.
        assertEquals(target + 500, videoView.getCurrentPosition());
    }

    @Test
    public void aPageOpenedWithoutFileInfoOutlivesAWifiDrop() {
        // There is no FileDetail here, so open() is not used and nothing waits for playback.
        Intent intent = contract.createIntent(app, new VideoPlaybackInput(4, null));
        player = Robolectric.buildActivity(VideoPlaybackActivity.class, intent).setup().get();

        player.onWifiStateChanged(false);

        // A Wi-Fi drop on a page without file info must leave the page open.
        assertFalse(player.isFinishing());
    }

    @Test
    public void deletingALocalVideoEndsInTheDeleteResult() throws Exception {
        FileDetail detail = localVideo();
        open(detail);

        player.findViewById(R.id.video_playback_file_delete).performClick();
        // Each idle lets the posted dialog show, and then lets the confirm click take effect.
        idle(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        // The system's delete screen runs, then its answer comes back with request code 110.
        ShadowActivity.IntentForResult request = shadowOf(player).getNextStartedActivityForResult();
        assertEquals(110, request.requestCode);
        // Runs MediaDeleteActivity with the request's intent, then hands the result code and data
        // it set back to the player, as the system would.
        Activity deleter = Robolectric.buildActivity(MediaDeleteActivity.class, request.intent).setup().get();
        shadowOf(player).receiveResult(request.intent, shadowOf(deleter).getResultCode(), shadowOf(deleter).getResultIntent());

        // The delete reaches the disk, not just the list.
        assertFalse(new File(detail.getLocalPath()).exists());
        MediaResult result = result();
        assertTrue(result.isDeleteEvent());
        assertEquals(4, result.getPosition());
    }

    @Test
    public void aCameraVideoDownloadsAndItsIconTurnsToShare() throws Exception {
        StandInCamera camera = StandInCamera.getInstance();
        // The camera is a shared singleton; reset clears files that earlier tests left on it.
        camera.reset();
        File onCamera = camera.addFile(StandInCamera.EMMC, LinkCode.DirType.LINK_DIR_VIDEO, "MOVI0100.MP4",
                Files.readAllBytes(MediaTestSupport.copy("sample_10s.mp4", app.getCacheDir().getPath(), "s.mp4").toPath()));
        Link.getInstance().init(app);
        XDownload.getInstance().init(app, 15, 3, "");
        RxLinkSDK.configNetChannel();
        // These are the same steps RxLinkSDKTest uses before listing files: configure the channel,
        // connect, then set work mode 2.
        ok(RxLinkSDK.connect());
        ok(RxLinkSDK.setWorkMode(2));
        // List type 1 is the one the added video lands in; after reset it holds only this file, so
        // index 0 is that file.
        LinkFile file = ok(RxLinkSDK.getFileList(1, 0, Integer.MAX_VALUE)).get(0);
        File local = new File(FileConstant.VIDEO_MEDIA_DIR_PATH, "20240102030405_" + file.getName());
        // Removed first so an old copy cannot satisfy the byte comparison below.
        local.delete();
        // as FileManagerFragment describes a camera file that has no local copy yet
        FileDetail detail = new FileDetail(file.getName(), true, file.getExtra(), false, local.getPath(),
                file.getShowUrl(), file.getThumbUrl(), false, String.valueOf(file.getSize()), 2, "2024/01/02 03:04:05");
        // Storage permissions are granted beforehand so the download click meets no permission
        // request.
        shadowOf(app).grantPermissions(PermissionUtil.getStoragePermissions().toArray(new String[0]));
        open(detail);
        View download = player.findViewById(R.id.video_playback_file_download);
        View share = player.findViewById(R.id.video_playback_file_share);
        // Before any download, the page offers download and hides share.
        assertEquals(View.VISIBLE, download.getVisibility());
        assertEquals(View.GONE, share.getVisibility());

        download.performClick();
        // The download ends at no fixed time, so the test waits for the share key to appear.
        MediaTestSupport.waitFor(() -> share.getVisibility() == View.VISIBLE);

        assertEquals(View.GONE, download.getVisibility());
        // The local copy must match the camera file byte for byte.
        assertArrayEquals(Files.readAllBytes(onCamera.toPath()), Files.readAllBytes(local.toPath()));
        // Downloading does not stop playback.
        assertTrue(videoView.isPlaying());
        // the share key hands the downloaded copy to the share sheet
        idle(1000);
        share.performClick();
        // The started activity is a chooser; the send intent itself rides in its EXTRA_INTENT.
        Intent send = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("content://com.pelveren.hunter.fileprovider/video/" + local.getName()),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
        // Leaving with back still finishes with a result, and that result reports the download and
        // no delete.
        player.onBackPressed();
        MediaResult result = result();
        assertTrue(result.isDownloadEvent());
        assertFalse(result.isDeleteEvent());
    }

    /**
     * Subscribes, waits until the first LinkResult arrives and returns its data; any later results
     * are ignored.
     */
    private static <T> T ok(Observable<LinkResult<T>> call) throws InterruptedException {
        List<LinkResult<T>> results = new java.util.ArrayList<>();
        call.subscribe(results::add);
        MediaTestSupport.waitFor(() -> !results.isEmpty());
        return results.get(0).getData();
    }
}
