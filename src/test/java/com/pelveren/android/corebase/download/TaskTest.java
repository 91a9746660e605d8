/*
 * Checks the download core against a local TestFileServer. A Task built by XDownload.buildTask
 * writes to a temporary target, keeps a record of its progress in the Room database
 * download_task.db, and on completion leaves the file under a marker-free name in the same
 * directory. The server sends one kilobyte per answer and holds the rest until release, so each
 * test can stop a download at a known size. setUp caps running downloads at two, which the
 * concurrency test depends on. The static await idles the Robolectric main looper between checks;
 * DownloadDialogTest uses it too.
 */
package com.pelveren.android.corebase.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.room.Room;
import androidx.test.core.app.ApplicationProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The rules the download dialog rests on: a task's record as it runs, pause, and the limit of
 * downloads running at once.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskTest {

    private TestFileServer server;
    private File dir;
    /**
     * Only the first test opens it, and JUnit makes a fresh instance per test, so tearDown closes
     * it only when it is set.
     */
    private TaskDB db;

    @Before
    public void setUp() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        // The third argument caps how many downloads run at once; atMostMaxRequestsRunAtOnce
        // expects exactly two.
        XDownload.getInstance().init(context, 15, 2, "");
        server = new TestFileServer();
        dir = new File(context.getFilesDir(), "Trail Hunter_Video");
    }

    @After
    public void tearDown() {
        // close releases any held answers before stopping the server, so no handler thread stays
        // blocked on the gate.
        server.close();
        if (db != null) {
            db.close();
        }
    }

    @Test
    public void pauseStopsTaskKeepingRecordAndPartialFile() throws Exception {
        // The server sends 1024 of the 4096 bytes and then holds, so the task stops at a quarter
        // until release.
        String url = server.url("A.MP4", 4096);
        // The target has a _tmp_ marker before the extension; the finished file is expected as
        // A.MP4 in dir.
        String target = new File(dir, "A_tmp_1700000000000.MP4").getPath();
        Task task = XDownload.getInstance().buildTask("A.MP4", url, target, null);
        Events events = new Events();
        task.setListener(events);
        task.start();
        // Waits until progress reports the first kilobyte the server let through.
        await(() -> events.lastDownloaded == 1024);

        // A second handle on the same database name lets the test read what the task wrote;
        // main-thread queries are allowed because the test queries on its own thread.
        db = Room.databaseBuilder(ApplicationProvider.getApplicationContext(), TaskDB.class, "download_task.db")
                .allowMainThreadQueries().build();
        TaskDao dao = db.taskDao();
        // The record is found by url and target and holds the bytes so far (1024) and the length
        // the server announced (4096).
        assertEquals(1024, dao.findTasks(url, target).get(0).getDownloadedSize());
        assertEquals(4096, dao.findTasks(url, target).get(0).getTotalSize());

        task.pause();
        await(() -> events.log.contains("pause"));
        assertEquals(Task.STATE_PAUSED, task.getState());
        // Pausing keeps the partial bytes both on disk and in the record.
        assertEquals(1024, new File(target).length());
        assertEquals(1024, dao.findTasks(url, target).get(0).getDownloadedSize());
        // An unfinished record does not count as downloaded.
        assertNotNull(XDownload.getInstance().buildTask("A.MP4", url, target, null));

        // Once released, the gate stays open for every later answer, so the restarted task
        // receives all 4096 bytes.
        server.release();
        task.start();
        await(() -> events.log.contains("complete"));
        File done = new File(dir, "A.MP4");
        assertArrayEquals(TestFileServer.content(4096), Files.readAllBytes(done.toPath()));
        // After completion the temporary target is gone and the record's file path points at the
        // final file.
        assertFalse(new File(target).exists());
        assertEquals(done.getPath(), dao.findTasks(url, target).get(0).getFilePath());
        // With a finished record for this url and target, buildTask returns null instead of a
        // task.
        assertNull(XDownload.getInstance().buildTask("A.MP4", url, target, null));
    }

    @Test
    public void atMostMaxRequestsRunAtOnce() throws Exception {
        // Four tasks against a limit of two, all sharing one Events.
        List<Task> tasks = new ArrayList<>();
        Events events = new Events();
        for (int i = 0; i < 4; i++) {
            Task task = XDownload.getInstance().buildTask("P" + i + ".JPG", server.url("P" + i + ".JPG", 2048),
                    new File(dir, "P" + i + "_tmp_1.JPG").getPath(), null);
            task.setListener(events);
            tasks.add(task);
            task.start();
        }
        // Two answers are now held on the server, each having sent its first kilobyte.
        await(() -> server.active.get() == 2);
        // The extra time would let a third request reach the server if the cap did not hold;
        // exactly two tasks must still be waiting.
        Thread.sleep(300);
        int waiting = 0;
        for (Task task : tasks) {
            waiting += task.getState() == Task.STATE_WAITING ? 1 : 0;
        }
        assertEquals(2, waiting);

        server.release();
        await(() -> events.count("complete") == 4);
        // maxActive is the peak number of concurrent answers, so two shows the cap held for the
        // whole run, including when waiting tasks took the freed slots.
        assertEquals(2, server.maxActive.get());
        for (int i = 0; i < 4; i++) {
            assertTrue(new File(dir, "P" + i + ".JPG").exists());
        }
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Ten-second deadline measured on the wall clock.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Runs whatever is queued on the main looper before each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Fails with "timed out" once the deadline passes; otherwise polls every 10 ms.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Records what tasks report. */
    static class Events implements TaskListener {
        /**
         * Entries in arrival order; with one Events shared by several tasks, count tallies across
         * all of them.
         */
        final List<String> log = new ArrayList<>();
        long lastDownloaded;

        int count(String event) {
            int n = 0;
            for (String e : log) {
                n += e.equals(event) ? 1 : 0;
            }
            return n;
        }

        @Override
        public void onProgress(Task task, long downloadedSize, long totalSize) {
            // Only the latest value is kept.
            lastDownloaded = downloadedSize;
        }

        @Override
        public void onPause(Task task) {
            log.add("pause");
        }

        @Override
        public void onCancel(Task task) {
            log.add("cancel");
        }

        @Override
        public void onComplete(Task task) {
            log.add("complete");
        }

        @Override
        public void onError(Task task, Exception e) {
            log.add("error");
        }
    }
}
