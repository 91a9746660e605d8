/*
 * Drives CopyModel's copy through RxLinkSDK against StandInCamera, running the main looper by
 * hand. Each test connects, lists the eMMC video and passes its extra value to startCopy. It then
 * advances the looper one second at a time and collects what the TaskListener reports. tearDown
 * detaches the listener and releases the singleton, so no poll carries into the next test.
 */
package com.pelveren.lercenker.main.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelveren.lercenker.common.util.LinkSDKUtil;
import com.pelveren.lercenker.model.RxLinkSDK;
import com.pelveren.open.link.Link;
import com.pelveren.open.link.LinkFile;
import com.pelveren.open.link.LinkResult;
import com.pelveren.standin.camera.StandInCamera;

import io.reactivex.Observable;
import io.reactivex.observers.TestObserver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The eMMC-to-TF copy as CopyModel runs it against the stand-in camera: one start, then a poll of
 * the progress every second.
 */
@RunWith(RobolectricTestRunner.class)
public class CopyModelTest {

    /**
     * Filled by the listener on the main looper and read after each poll. JUnit makes a new test
     * instance per test, so each list starts empty.
     */
    private final List<Integer> progress = new ArrayList<>();
    private final List<Integer> errors = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        StandInCamera.getInstance().reset();
        Link.getInstance().init(RuntimeEnvironment.getApplication());
        RxLinkSDK.configNetChannel();
        // Every test needs a working connection; await also fails setUp if no answer comes within
        // ten seconds.
        assertFalse(LinkSDKUtil.hasError(await(RxLinkSDK.connect())));
    }

    @After
    public void tearDown() {
        CopyModel.getInstance().removeCallback();
        CopyModel.getInstance().release();
    }

    /**
     * Alternates idling the main looper with short real sleeps, giving work off the main thread
     * time to post its result. It stops at the first value or error, or after ten seconds, then
     * requires exactly one value, so an error fails here too.
     */
    private static <T> T await(Observable<T> observable) throws InterruptedException {
        TestObserver<T> observer = observable.test();
        long deadline = System.currentTimeMillis() + 10_000;
        while (observer.valueCount() == 0 && observer.errorCount() == 0 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        observer.assertValueCount(1);
        return observer.values().get(0);
    }

    /** Lets the given seconds of polls run, with real time for the camera to copy. */
    private static void poll(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds; i++) {
            // idleFor moves the looper's clock one second, so the due poll fires. The sleep lets
            // the camera copy in real time, and the second idle delivers any answer posted
            // meanwhile.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private CopyModel listenedModel() {
        CopyModel model = CopyModel.getInstance();
        model.setTaskListener(new CopyModel.TaskListener() {
            @Override
            public void onError(int state) {
                errors.add(state);
            }

            @Override
            public void onProgress(int value) {
                progress.add(value);
            }
        });
        return model;
    }

    @Test
    public void copyReportsProgressUpTo100ThenStopsPolling() throws Exception {
        File video = StandInCamera.getInstance().addVideo(StandInCamera.EMMC, 120);
        LinkResult<List<LinkFile>> list = await(RxLinkSDK.getFileList(1, 0, Integer.MAX_VALUE));
        CopyModel model = listenedModel();

        model.startCopy(list.getData().get(0).getExtra());
        // Stops at 100 or after 400 polls, so a stalled copy fails the assertions instead of
        // hanging.
        for (int i = 0; i < 400 && !progress.contains(100); i++) {
            poll(1);
        }

        assertEquals(new ArrayList<Integer>(), errors);
        assertEquals(100, (int) progress.get(progress.size() - 1));
        // A first report below 100 shows the copy was seen while under way.
        assertTrue("progress before the end: " + progress, progress.get(0) < 100);
        for (int i = 0; i < progress.size(); i++) {
            assertTrue(progress.get(i) >= 1 && (i == 0 || progress.get(i) >= progress.get(i - 1)));
        }
        // 100 ends the copy: no poll follows.
        int reports = progress.size();
        poll(3);
        assertEquals(reports, progress.size());
        // The copy lands in the TF storage's Video folder under the same name; equal length shows
        // every byte arrived.
        File copy = new File(StandInCamera.getInstance().storageDir(StandInCamera.TF), "Video/" + video.getName());
        assertEquals(video.length(), copy.length());
    }

    @Test
    public void aCopyTheCameraRejectsReachesTheListenerWithItsState() throws Exception {
        StandInCamera.getInstance().addVideo(StandInCamera.EMMC, 5);
        LinkResult<List<LinkFile>> list = await(RxLinkSDK.getFileList(1, 0, Integer.MAX_VALUE));
        // The card goes after the listing, so the file is known but the copy has no target.
        StandInCamera.getInstance().removeCard();

        listenedModel().startCopy(list.getData().get(0).getExtra());
        for (int i = 0; i < 200 && errors.isEmpty(); i++) {
            poll(1);
        }

        // -7: no storage card to copy to.
        assertEquals(Arrays.asList(-7), errors);
        assertTrue(progress.isEmpty());
    }
}
