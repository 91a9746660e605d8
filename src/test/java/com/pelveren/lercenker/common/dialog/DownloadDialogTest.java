/*
 * Drives DownloadDialog as the app does, with targets named by task(): the camera time prefix plus
 * a _tmp_<millis> marker that completion drops. setUp caps running downloads at three and records
 * each dismissal's flag, which the tests read as the outcome: false after every task completed,
 * true after a cancel or an error. Downloads come either from StandInCamera through the link SDK
 * or from TestFileServer, whose held answers let the cancel test stop at 25%. await, borrowed from
 * TaskTest, idles the main looper until a condition holds.
 */
package com.pelveren.lercenker.common.dialog;

import static com.pelveren.android.corebase.download.TaskTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.room.Room;

import com.hjq.toast.ToastUtils;
import com.pelveren.android.corebase.download.Task;
import com.pelveren.android.corebase.download.TaskDB;
import com.pelveren.android.corebase.download.TestFileServer;
import com.pelveren.android.corebase.download.XDownload;
import com.pelveren.lercenker.R;
import com.pelveren.lercenker.common.constant.FileConstant;
import com.pelveren.lercenker.common.entity.DownloadTask;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads through the download dialog, as the file pages and video playback use it: tasks from
 * XDownload.buildTask with {@code _tmp_<millis>} targets, shown, started, paused and canceled by
 * the dialog's buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadDialogTest {

    /** The camera time FileModel puts before the name. */
    private static final String TIME = "20240102030405_";

    /**
     * One entry per dismissal, holding the flag the dialog reported.
     */
    private final List<Boolean> dismissals = new ArrayList<>();
    private DownloadDialog dialog;
    private TestFileServer server;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Initialised so the completion toast is raised and ShadowToast can read it.
        ToastUtils.init(app);
        // The third argument caps concurrent downloads, here at three.
        XDownload.getInstance().init(app, 15, 3, "");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        dialog = new DownloadDialog(activity);
        dialog.setOnDialogDismissListener(dismissals::add);
        // A fresh server per test; its answers stay held until release.
        server = new TestFileServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void twoCameraFilesDownloadUnderTheirFinalNamesWithOneComplete() throws Exception {
        StandInCamera camera = StandInCamera.getInstance();
        camera.reset();
        File photo = camera.addPhoto(StandInCamera.EMMC);
        File video = camera.addVideo(StandInCamera.EMMC, 20);
        Link.getInstance().init(RuntimeEnvironment.getApplication());
        RxLinkSDK.configNetChannel();
        // ok fails the test unless each call succeeds, so the file lists are read only after
        // connecting and setting the work mode.
        ok(RxLinkSDK.connect());
        ok(RxLinkSDK.setWorkMode(2));
        // First argument 0 returns the photo list and 1 the video list; each holds the single file
        // added above.
        LinkFile remotePhoto = ok(RxLinkSDK.getFileList(0, 0, Integer.MAX_VALUE)).get(0);
        LinkFile remoteVideo = ok(RxLinkSDK.getFileList(1, 0, Integer.MAX_VALUE)).get(0);
        List<DownloadTask> tasks = new ArrayList<>();
        // The show URL is what gets downloaded.
        tasks.add(task(remotePhoto.getName(), remotePhoto.getShowUrl(), FileConstant.PHOTO_MEDIA_DIR_PATH));
        tasks.add(task(remoteVideo.getName(), remoteVideo.getShowUrl(), FileConstant.VIDEO_MEDIA_DIR_PATH));

        dialog.setData(tasks);
        dialog.show();
        // With two tasks the button reads Pause all; with one it reads Pause, as the cancel test
        // shows.
        assertEquals("Pause all", this.<TextView>view(R.id.btn_file_download_pause).getText().toString());
        // No server hold applies here; the camera serves the files directly.
        await(() -> !dismissals.isEmpty());

        // A single dismissal with false means both tasks completed.
        assertEquals(List.of(false), dismissals);
        assertFalse(dialog.isShowing());
        assertEquals("Download complete", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(Files.readAllBytes(photo.toPath()),
                Files.readAllBytes(new File(FileConstant.PHOTO_MEDIA_DIR_PATH, TIME + photo.getName()).toPath()));
        assertArrayEquals(Files.readAllBytes(video.toPath()),
                Files.readAllBytes(new File(FileConstant.VIDEO_MEDIA_DIR_PATH, TIME + video.getName()).toPath()));
        // No temporary file remains in the video directory.
        for (String name : new File(FileConstant.VIDEO_MEDIA_DIR_PATH).list()) {
            assertFalse(name, name.contains("_tmp_"));
        }
        // Row 1 is the video task, showing its name and 100% after completion.
        assertEquals(remoteVideo.getName(), rowText(1, R.id.file_name));
        assertEquals("100%", rowText(1, R.id.down_current));
        // The dismiss that followed the end called cancelAll, which reports nothing more.
        idle();
        assertEquals(1, dismissals.size());
    }

    @Test
    public void cancelEndsInterruptedAndLeavesNoFileNorRecord() throws Exception {
        // 4096 bytes, so the held first kilobyte shows as 1024/4096 = 25%.
        String url = server.url("A.MP4", 4096);
        DownloadTask task = task("A.MP4", url, FileConstant.VIDEO_MEDIA_DIR_PATH);
        dialog.setData(List.of(task));
        dialog.show();
        assertEquals("Pause", this.<TextView>view(R.id.btn_file_download_pause).getText().toString());
        await(() -> "25%".equals(rowText(0, R.id.down_current)));

        // Pause stops the task but keeps the dialog open, with 1024 bytes on disk.
        view(R.id.btn_file_download_pause).performClick();
        await(() -> task.getTask().getState() == Task.STATE_PAUSED);
        assertTrue(dialog.isShowing());
        assertEquals(1024, new File(task.getTask().getFilePath()).length());

        // A person's second tap comes later than the buttons' 500 ms double-tap guard.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Cancelling the paused task dismisses with true and removes the partial file, the final
        // file and the record.
        view(R.id.btn_file_download_cancel).performClick();
        await(() -> !dismissals.isEmpty());
        assertEquals(List.of(true), dismissals);
        assertFalse(dialog.isShowing());
        assertFalse(new File(task.getTask().getFilePath()).exists());
        assertFalse(new File(FileConstant.VIDEO_MEDIA_DIR_PATH, TIME + "A.MP4").exists());
        // Opens the same database by name to confirm the record was deleted.
        TaskDB db = Room.databaseBuilder(RuntimeEnvironment.getApplication(), TaskDB.class, "download_task.db")
                .allowMainThreadQueries().build();
        assertTrue(db.taskDao().findTasks(url, task.getTask().getFilePath()).isEmpty());
        db.close();
    }

    @Test
    public void aFileDownloadedBeforeBuildsNoTask() throws Exception {
        // Released up front, so the download finishes without stopping.
        server.release();
        String url = server.url("B.JPG", 3000);
        DownloadTask task = task("B.JPG", url, FileConstant.PHOTO_MEDIA_DIR_PATH);
        String target = task.getTask().getFilePath();
        dialog.setData(List.of(task));
        dialog.show();
        await(() -> !dismissals.isEmpty());

        assertEquals(List.of(false), dismissals);
        // A completed record makes buildTask return null for the same url and target.
        assertNull(XDownload.getInstance().buildTask("B.JPG", url, target, null));
        // Once the file is gone, the same download is built again.
        new File(FileConstant.PHOTO_MEDIA_DIR_PATH, TIME + "B.JPG").delete();
        // getTag returns the name passed as the first argument.
        assertEquals("B.JPG", XDownload.getInstance().buildTask("B.JPG", url, target, null).getTag());
    }

    @Test
    public void anUnreachableUrlEndsAsAnError() throws Exception {
        // Binding to port 0 and closing at once leaves a port with no listener, so the download's
        // connection is refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        dialog.setData(List.of(task("C.MP4", "http://127.0.0.1:" + closedPort + "/C.MP4",
                FileConstant.VIDEO_MEDIA_DIR_PATH)));
        dialog.show();
        await(() -> !dismissals.isEmpty());

        // An error dismisses with true like a cancel, shows no completion toast, and leaves no
        // final file.
        assertEquals(List.of(true), dismissals);
        assertFalse(dialog.isShowing());
        assertNotEquals("Download complete", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(FileConstant.VIDEO_MEDIA_DIR_PATH, TIME + "C.MP4").exists());
    }

    /** A task as FileModel builds it: a {@code _tmp_<millis>} marker before each dot. */
    private static DownloadTask task(String name, String url, String dir) {
        // For A.MP4 this gives TIME + "A_tmp_<millis>.MP4"; replace marks every dot, so a name
        // with two dots gets two markers.
        String target = dir + File.separator + TIME
                + name.replace(".", "_tmp_" + System.currentTimeMillis() + ".");
        return new DownloadTask(XDownload.getInstance().buildTask(name, url, target, null), "4096");
    }

    @SuppressWarnings("unchecked")
    private <V extends View> V view(int id) {
        // Unchecked cast: the caller's type must match the view found.
        return (V) dialog.findViewById(id);
    }

    /** The text of a row's view, after laying the list out. */
    private String rowText(int position, int id) {
        RecyclerView list = view(R.id.recycler_file_download_list);
        // AT_MOST lets the list measure to its content, and it is then laid out at that height;
        // rows outside the layout have no holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 720, list.getMeasuredHeight());
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // Null when the row was not laid out.
        return holder == null ? null : ((TextView) holder.itemView.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Advances the main looper by 100 ms of simulated time, running anything posted within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static <T> T ok(Observable<LinkResult<T>> call) throws InterruptedException {
        TestObserver<LinkResult<T>> observer = call.test();
        // Uses TaskTest.await, so the call fails after ten seconds with no value or error.
        await(() -> observer.valueCount() + observer.errorCount() > 0);
        observer.assertNoErrors();
        // A LinkResult can carry an error even when the stream succeeded, so hasError is checked
        // before the data is returned.
        assertFalse(LinkSDKUtil.hasError(observer.values().get(0)));
        return observer.values().get(0).getData();
    }
}
