/*
 * Opens VideoTrimActivity the way the player's cut key does. A VideoPlaybackActivity is set up on
 * a copied 10 s sample, its cut click is captured as a request for a result, and that request's
 * intent launches the trimmer. Setup waits until the range bar is laid out and ten thumbnails
 * exist, and drag() then sends finger gestures to the bar. One test trims to five seconds and
 * checks the written MP4's length and name, the success toast and the share intent; the other
 * checks that a range under five seconds cannot be chosen. The fixed screen qualifiers give the
 * bar a stable width for the fractional drags.
 */
package com.pelveren.lercenker.main.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.hjq.toast.ToastUtils;
import com.pelveren.lercenker.R;
import com.pelveren.lercenker.common.constant.FileConstant;
import com.pelveren.lercenker.common.entity.FileDetail;
import com.pelveren.lercenker.common.entity.VideoPlaybackInput;
import com.pelveren.lercenker.common.view.RangeSeekBarView;
import com.pelveren.lercenker.main.contract.VideoPlaybackResultContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The trimmer as the player's cut key opens it, on the 10 s sample video. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp-xxhdpi")
public class VideoTrimActivityTest {

    private VideoTrimActivity trimmer;
    private RangeSeekBarView rangeBar;

    @Before
    public void openTrimmerFromThePlayer() throws Exception {
        // Frames come as the clock reaches them, as on a phone, so the playing animations end.
        ShadowChoreographer.setPaused(true);
        ToastUtils.init(ApplicationProvider.getApplicationContext());
        MediaTestSupport.alignStorage();
        // Old cuts are cleared so the single output of a trim can be counted; listFiles gives null
        // when the folder is missing.
        File[] oldCuts = new File(FileConstant.CUT_MEDIA_DIR_PATH).listFiles();
        for (File cut : oldCuts == null ? new File[0] : oldCuts) {
            cut.delete();
        }
        File video = MediaTestSupport.copy("sample_10s.mp4", FileConstant.VIDEO_MEDIA_DIR_PATH, "2024_0102_030405.MP4");
        FileDetail detail = new FileDetail(video.getName(), false, null, true, video.getPath(), video.getPath(),
                null, false, "22KB", 0, "");
        Intent playIntent = new VideoPlaybackResultContract().createIntent(ApplicationProvider.getApplicationContext(),
                new VideoPlaybackInput(1, detail));
        VideoPlaybackActivity player = Robolectric.buildActivity(VideoPlaybackActivity.class, playIntent).setup().get();
        player.findViewById(R.id.video_playback_header_cut).performClick();
        ShadowActivity.IntentForResult trim = shadowOf(player).getNextStartedActivityForResult();
        // The cut key must start the trimmer for a result, not just start it.
        assertEquals(VideoTrimActivity.VIDEO_TRIM_REQUEST_CODE, trim.requestCode);

        trimmer = Robolectric.buildActivity(VideoTrimActivity.class, trim.intent).setup().get();
        ViewGroup rangeContainer = trimmer.findViewById(R.id.video_trim_rangeseekbar_container);
        RecyclerView thumbnails = trimmer.findViewById(R.id.video_trim_thumbnail_list);
        // prepared, the range bar laid out, and one thumbnail per second of video
        MediaTestSupport.waitFor(() -> rangeContainer.getChildCount() == 1 && rangeContainer.getChildAt(0).getWidth() > 0
                && thumbnails.getAdapter().getItemCount() == 10);
        // The bar is the container's only child, added once the video is prepared.
        rangeBar = (RangeSeekBarView) rangeContainer.getChildAt(0);
        // The range starts fully open, with the max thumb at the full 10000 ms.
        assertEquals(10_000, rangeBar.getSelectedMaxValue());
    }

    /** Drags the range bar from x to x2 (fractions of its width) as a finger does. */
    private void drag(float from, float to) {
        // Fractions scale by the bar's width, so on a 1000 px bar 0.5 lands at x 500.
        int width = rangeBar.getWidth();
        long t = SystemClock.uptimeMillis();
        // Down, move and up arrive 50 ms apart, all at y 10 inside the bar.
        rangeBar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from * width, 10, 0));
        rangeBar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, to * width, 10, 0));
        rangeBar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to * width, 10, 0));
        // Runs what the touches posted, so the bar's values and the time labels are updated before
        // any assertion.
        shadowOf(trimmer.getMainLooper()).idle();
    }

    @Test
    public void trimmingTenSecondsToFiveWritesAShorterVideoIntoTheCutFolderAndSharesIt() throws Exception {
        // 0.999 keeps the touch just inside the right edge, where the max thumb starts; half of
        // 10000 ms is 5000.
        drag(0.999f, 0.5f);
        assertEquals(5_000, rangeBar.getSelectedMaxValue());

        // No idling follows, so the cut file is expected on disk as soon as the click returns.
        trimmer.findViewById(R.id.video_trim_header_cut).performClick();

        File[] cuts = new File(FileConstant.CUT_MEDIA_DIR_PATH).listFiles();
        assertNotNull(cuts);
        assertEquals(1, cuts.length);
        // The cut is named by the time it was made: four digits, four digits and six digits.
        assertTrue(cuts[0].getName().matches("\\d{4}_\\d{4}_\\d{6}\\.MP4"));
        Track track = MovieCreator.build(cuts[0].getPath()).getTracks().get(0);
        // Duration over timescale gives seconds; for instance 450000 units at 90000 per second is
        // 5.0 s, within the 0.01 allowed.
        assertEquals(5.0, (double) track.getDuration() / track.getTrackMetaData().getTimescale(), 0.01);
        assertEquals(trimmer.getString(R.string.clip_video_edit_success), ShadowToast.getTextOfLatestToast());
        // then the share sheet, for the cut through the app's FileProvider
        Intent chooser = shadowOf(trimmer).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse("content://com.pelveren.hunter.fileprovider/cut/" + cuts[0].getName()),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void aRangeBelowFiveSecondsIsRefused() {
        TextView start = trimmer.findViewById(R.id.start_time_tv);
        TextView end = trimmer.findViewById(R.id.end_time_tv);

        drag(0.999f, 0.2f);
        // Dragging the max down to 2000 ms is stopped at 5000, the shortest range allowed.
        assertEquals(5_000, rangeBar.getSelectedMaxValue());
        assertEquals("00:05", end.getText().toString());

        drag(0.001f, 0.8f);
        // With the max at 5000 the min can rise no higher than 0, so dragging it to 0.8 leaves it
        // at 0 and the labels unchanged.
        assertEquals(0, rangeBar.getSelectedMinValue());
        assertEquals("00:00", start.getText().toString());
        assertEquals("00:05", end.getText().toString());
    }
}
