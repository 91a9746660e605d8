/*
 * Runs CopyDialog end to end against StandInCamera. Two videos are added to the camera's EMMC
 * storage, the link SDK connects over its net channel, and the file list with first argument 1,
 * which returns those videos, becomes CopyFileInfo rows. The dialog is shown and the main looper
 * is advanced one simulated second at a time until the completion callback fires. The test then
 * checks that the dialog closed, each row reached 100, and each copy on the TF storage matches its
 * source in length.
 */
package com.pelveren.lercenker.common.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelveren.lercenker.base.TestMVPActivity;
import com.pelveren.lercenker.common.entity.CopyFileInfo;
import com.pelveren.lercenker.model.RxLinkSDK;
import com.pelveren.open.link.Link;
import com.pelveren.open.link.LinkFile;
import com.pelveren.standin.camera.StandInCamera;

import io.reactivex.observers.TestObserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The copy of marked camera files to the TF card, as the file page runs it through CopyDialog.
 */
@RunWith(RobolectricTestRunner.class)
public class CopyDialogTest {

    /**
     * Each completion callback adds whether it ran on the main looper; exactly one true is
     * expected.
     */
    private final List<Boolean> completedOnMain = new ArrayList<>();

    private static <T> T await(TestObserver<T> observer) throws InterruptedException {
        // Keeps idling the main looper until the observer has a value or an error, then returns
        // the first value.
        while (observer.valueCount() == 0 && observer.errorCount() == 0) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return observer.values().get(0);
    }

    @Test
    public void copiesTheFilesOneAfterAnotherThenClosesAndReportsOnTheMainThread() throws Exception {
        ActivityController<TestMVPActivity> screen = Robolectric.buildActivity(TestMVPActivity.class).setup();
        TestMVPActivity activity = screen.get();
        StandInCamera camera = StandInCamera.getInstance();
        // The camera is a shared instance, so files from earlier tests are cleared first.
        camera.reset();
        File first = camera.addVideo(StandInCamera.EMMC, 40);
        File second = camera.addVideo(StandInCamera.EMMC, 20);
        Link.getInstance().init(activity.getApplication());
        RxLinkSDK.configNetChannel();
        // The connection must be up before the list is read.
        await(RxLinkSDK.connect().test());
        List<CopyFileInfo> infos = new ArrayList<>();
        for (LinkFile file : await(RxLinkSDK.getFileList(1, 0, Integer.MAX_VALUE).test()).getData()) {
            // Each row's schedule starts at 0 and must reach 100.
            infos.add(new CopyFileInfo(file.getName(), file.getExtra(), 0));
        }

        CopyDialog dialog = new CopyDialog(activity);
        dialog.setData(infos);
        dialog.setCompleteCallback(() -> completedOnMain.add(Looper.myLooper() == Looper.getMainLooper()));
        dialog.show();
        // Up to 400 rounds, each advancing simulated time by a second and sleeping 25 ms of real
        // time so the copy work can progress.
        for (int i = 0; i < 400 && completedOnMain.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(25);
        }

        assertEquals(List.of(true), completedOnMain);
        assertFalse(dialog.isShowing());
        for (CopyFileInfo info : infos) {
            assertEquals(100, info.getSchedule());
        }
        for (File source : new File[]{first, second}) {
            // Copies land under Video/ on the TF storage, keeping the source name.
            File copy = new File(camera.storageDir(StandInCamera.TF), "Video/" + source.getName());
            assertTrue(copy.getName(), copy.length() == source.length());
        }
        // Frees the dialog, then the activity it was shown on.
        dialog.release();
        screen.destroy();
    }
}
