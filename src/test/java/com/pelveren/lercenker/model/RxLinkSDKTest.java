/*
 * Exercises RxLinkSDK end to end against StandInCamera, over which Link is initialised in setUp.
 * The tests cover connecting and time sync, menu get and set, file listing, download and delete,
 * copying to the card with progress, and card-removal notifications. Every call returns an
 * Observable of LinkResult. await() subscribes and pumps the main looper until one value or an
 * error arrives, and ok() also checks that the result carries no error before returning its data.
 * Each test calls connect() before other calls, and files added to the camera before connecting
 * are what the list calls later see.
 */
package com.pelveren.lercenker.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.pelveren.lercenker.common.util.LinkSDKUtil;
import com.pelveren.open.link.Link;
import com.pelveren.open.link.LinkFile;
import com.pelveren.open.link.LinkMenu;
import com.pelveren.open.link.LinkResult;
import com.pelveren.standin.camera.StandInCamera;

import io.reactivex.Observable;
import io.reactivex.observers.TestObserver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The link layer as the presenters use it: RxLinkSDK over Link, with the stand-in camera behind
 * Link's native methods.
 */
@RunWith(RobolectricTestRunner.class)
public class RxLinkSDKTest {

    private StandInCamera camera;

    @Before
    public void setUp() {
        // The camera is a singleton, so reset clears files and settings left by earlier tests.
        camera = StandInCamera.getInstance();
        camera.reset();
        Application app = RuntimeEnvironment.getApplication();
        Link.getInstance().init(app);
    }

    /** Subscribes as a presenter does and runs the main looper until the one result arrives. */
    private static <T> T await(Observable<T> observable) throws InterruptedException {
        TestObserver<T> observer = observable.test();
        // Ten seconds of real time, not fake time, bound the wait; the 5 ms sleep gives other
        // threads time between idles.
        long deadline = System.currentTimeMillis() + 10_000;
        while (observer.valueCount() == 0 && observer.errorCount() == 0
                && System.currentTimeMillis() < deadline) {
            // A result posted to the main looper only arrives through these idle calls.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        observer.assertNoErrors();
        // Exactly one value is expected; a time-out leaves zero values and fails here.
        observer.assertValueCount(1);
        return observer.values().get(0);
    }

    private static <T> T ok(Observable<LinkResult<T>> call) throws InterruptedException {
        LinkResult<T> result = await(call);
        // When an error code came back, the failure message prints the whole result.
        assertFalse(String.valueOf(result), LinkSDKUtil.hasError(result));
        return result.getData();
    }

    private static void connect() throws InterruptedException {
        // The channel is configured before connecting, and time sync follows; the timestamp test
        // depends on that sync.
        RxLinkSDK.configNetChannel();
        ok(RxLinkSDK.connect());
        ok(RxLinkSDK.timeSync());
    }

    @Test
    public void connectAndTimeSyncStampNewFilesWithThePhonesTime() throws Exception {
        connect();

        ok(RxLinkSDK.setWorkMode(0));
        ok(RxLinkSDK.takePhoto());
        ok(RxLinkSDK.storageSelect(1));
        List<LinkFile> photos = ok(RxLinkSDK.getFileList(0, 0, Integer.MAX_VALUE));

        assertEquals(1, photos.size());
        // A new file's time lies within a minute of the phone's clock, which time sync pushed to
        // the camera.
        assertTrue(Math.abs(photos.get(0).getTimestamp() - System.currentTimeMillis()) < 60_000);
    }

    @Test
    public void menuValueSetComesBackOnTheNextGet() throws Exception {
        connect();

        ok(RxLinkSDK.setMenuState(1001, "5MIN"));
        ok(RxLinkSDK.setVideoLength(120));

        LinkMenu loop = null;
        LinkMenu length = null;
        // Menus are matched by cmd: 1001 is the one setMenuState set, and 1034 is where the
        // setVideoLength value shows.
        for (LinkMenu menu : ok(RxLinkSDK.getMenu(false))) {
            if (menu.getCmd() == 1001) {
                loop = menu;
            } else if (menu.getCmd() == 1034) {
                length = menu;
            }
        }
        // The active index picks the option whose name is the stored value.
        assertEquals("5MIN", loop.getOptions().get(loop.getActive()).getName());
        assertEquals("120", length.getOptions().get(length.getActive()).getName());
        // A value that is not one of the options is refused.
        assertTrue(LinkSDKUtil.hasError(await(RxLinkSDK.setMenuState(1001, "7MIN"))));
    }

    @Test
    public void fileListServesTheFilesAndDeleteRemovesOne() throws Exception {
        // Only the first photo added is kept; the test shows it comes back second in the list.
        File kept = camera.addPhoto(StandInCamera.EMMC);
        camera.addPhoto(StandInCamera.EMMC);
        connect();

        ok(RxLinkSDK.setWorkMode(2));
        // Directory 0, the one the photo list is read from, must be offered.
        assertTrue(ok(RxLinkSDK.getFileDir()).contains(0));
        List<LinkFile> photos = ok(RxLinkSDK.getFileList(0, 0, Integer.MAX_VALUE));
        assertEquals(2, photos.size());
        // The download URL serves the whole file, so the byte count matches the file on the
        // camera.
        try (InputStream in = new URL(photos.get(1).getDownloadUrl()).openStream()) {
            assertEquals(kept.length(), in.readAllBytes().length);
        }

        // Files are deleted by their extra field, the same path copyFile takes.
        ok(RxLinkSDK.deleteFile(photos.get(0).getExtra()));

        List<String> left = new ArrayList<>();
        for (LinkFile file : ok(RxLinkSDK.getFileList(0, 0, Integer.MAX_VALUE))) {
            left.add(file.getName());
        }
        assertEquals(List.of(kept.getName()), left);
    }

    @Test
    public void copyToTheCardReportsProgressUpTo100() throws Exception {
        File video = camera.addVideo(StandInCamera.EMMC, 20);
        connect();
        ok(RxLinkSDK.setWorkMode(2));
        String path = ok(RxLinkSDK.getFileList(1, 0, Integer.MAX_VALUE)).get(0).getExtra();

        ok(RxLinkSDK.copyFile(path));
        List<Integer> seen = new ArrayList<>();
        long deadline = System.currentTimeMillis() + 10_000;
        // Polls at least once, then keeps polling until the last reading reaches 100 or ten
        // seconds pass.
        while ((seen.isEmpty() || seen.get(seen.size() - 1) < 100) && System.currentTimeMillis() < deadline) {
            seen.add(ok(RxLinkSDK.getFileCopyProgress()));
        }

        assertEquals(100, (int) seen.get(seen.size() - 1));
        // A first reading under 100 shows the copy was seen in progress, not only finished.
        assertTrue(seen.get(0) < 100);
        ok(RxLinkSDK.storageSelect(1));
        LinkFile copy = ok(RxLinkSDK.getFileList(1, 0, Integer.MAX_VALUE)).get(0);
        assertEquals(video.getName(), copy.getName());
        // After storageSelect(1), the copy on the card keeps the original's name and size.
        assertEquals(video.length(), copy.getSize());
    }

    @Test
    public void cardTakenOutReachesANotifyReceiver() throws Exception {
        connect();
        List<Integer> codes = new ArrayList<>();
        Context app = RuntimeEnvironment.getApplication();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // -1 records a broadcast that lacked the code.
                codes.add(intent.getIntExtra(Link.Extra.NOTIFY_CODE, -1));
            }
        }, new IntentFilter(Link.Action.NOTIFY), Context.RECEIVER_NOT_EXPORTED);

        camera.removeCard();
        // Idling delivers the broadcast on the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one notification with code 110 is expected, and the storage state then reads 1.
        assertEquals(List.of(110), codes);
        assertEquals(1, (int) ok(RxLinkSDK.getExternalStorageState()));
    }
}
