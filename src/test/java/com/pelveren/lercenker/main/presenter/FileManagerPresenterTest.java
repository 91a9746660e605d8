/*
 * The test class is itself the presenter's view and lifecycle owner, and every list given to
 * updateFileList is kept in order. next runs the main looper until one more list arrives, so each
 * load call must be followed by exactly one next. One test lists StandInCamera's eMMC photos
 * through RxLinkSDK. The other writes files into the phone's media folders and loads them one file
 * type at a time.
 */
package com.pelveren.lercenker.main.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.pelveren.lercenker.common.constant.FileConstant;
import com.pelveren.lercenker.common.dialog.LoadingDialog;
import com.pelveren.lercenker.common.entity.FileBusinessEntity;
import com.pelveren.lercenker.common.entity.FileMessage;
import com.pelveren.lercenker.main.contract.FileManager;
import com.pelveren.lercenker.model.RxLinkSDK;
import com.pelveren.open.link.Link;
import com.pelveren.standin.camera.StandInCamera;

import io.reactivex.observers.TestObserver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * A file tab's lists as its presenter builds them through FileModel: the camera's files and the
 * phone's media folders, each grouped under date headers.
 */
@RunWith(RobolectricTestRunner.class)
public class FileManagerPresenterTest implements FileManager.View, LifecycleOwner {

    /**
     * The presenter only receives lifecycle events through this registry.
     */
    private final LifecycleRegistry lifecycle = new LifecycleRegistry(this);
    /**
     * One entry per updateFileList call, holding the whole list passed.
     */
    private final List<List<FileBusinessEntity>> shown = new ArrayList<>();
    private FileManagerPresenter presenter;

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    /**
     * Loading state and adapter messages are not checked, so both callbacks do nothing.
     */
    @Override
    public void notifyLoadingStateChanged(boolean loading) {
    }

    @Override
    public void updateFileList(List<FileBusinessEntity> data) {
        shown.add(data);
    }

    @Override
    public void updateAdapter(FileMessage message) {
    }

    @Before
    public void setUp() {
        // The loading dialog is app-wide; no screen of an earlier test may hold it.
        LoadingDialog.getInstance().clear();
        // The phone's media folders outlive a test: start them empty.
        for (String dir : new String[]{FileConstant.PHOTO_MEDIA_DIR_PATH, FileConstant.VIDEO_MEDIA_DIR_PATH, FileConstant.CUT_MEDIA_DIR_PATH}) {
            // listFiles gives null for a folder not yet created, which becomes an empty array.
            // Only files directly inside are deleted.
            File[] files = new File(dir).listFiles();
            for (File file : files == null ? new File[0] : files) {
                file.delete();
            }
        }
        // The observer is added before the move to RESUMED, so the presenter gets each lifecycle
        // event up to resumed.
        presenter = new FileManagerPresenter(this);
        lifecycle.addObserver(presenter);
        lifecycle.setCurrentState(Lifecycle.State.RESUMED);
    }

    /**
     * Local time on the given May 2024 day and hour, with minutes and seconds zero.
     * Calendar.getInstance starts from now and set leaves MILLISECOND as it was, so the
     * milliseconds stay those of the current clock.
     */
    private static long at(int day, int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(2024, Calendar.MAY, day, hour, 0, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Creates missing folders and writes size zero bytes before setting the modification time,
     * since writing would change it. The camera list's times come from that value, as the
     * assertions below show.
     */
    private static File write(File file, int size, long modified) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        file.setLastModified(modified);
        return file;
    }

    /** Runs the main looper until the view has been given one more list. */
    private List<FileBusinessEntity> next() throws InterruptedException {
        int count = shown.size();
        long deadline = System.currentTimeMillis() + 10_000;
        while (shown.size() == count && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Exactly one new list; if the deadline passed with none, this fails.
        assertEquals(count + 1, shown.size());
        return shown.get(count);
    }

    /** Each row as "date" for a header or "name" for a file. */
    private static List<String> rows(List<FileBusinessEntity> list) {
        List<String> rows = new ArrayList<>();
        for (FileBusinessEntity entity : list) {
            // Headers are recognised by display type, so expected lists mix date strings and file
            // names.
            rows.add(entity.getDisplayType() == FileBusinessEntity.DisplayType.HEADER ? entity.getDate() : entity.getName());
        }
        return rows;
    }

    @Test
    public void cameraFilesComeByDateNewestFirstWithoutEmptyOnes() throws Exception {
        StandInCamera camera = StandInCamera.getInstance();
        camera.reset();
        Link.getInstance().init(RuntimeEnvironment.getApplication());
        RxLinkSDK.configNetChannel();
        TestObserver<?> connect = RxLinkSDK.connect().test();
        while (connect.valueCount() == 0) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        File photos = camera.storageDir(StandInCamera.EMMC);
        write(new File(photos, "Photo/PICT0001.JPG"), 2048, at(6, 10));
        write(new File(photos, "Photo/PICT0002.JPG"), 2048, at(7, 8));
        write(new File(photos, "Photo/PICT0003.JPG"), 2048, at(7, 9));
        // PICT0004 is the newest but has no bytes, and the expected rows leave it out.
        write(new File(photos, "Photo/PICT0004.JPG"), 0, at(7, 11));

        presenter.loadFiles(0);

        List<FileBusinessEntity> list = next();
        // Dates run newest first, and within 7 May the 09:00 photo precedes the 08:00 one.
        assertEquals(Arrays.asList("2024/05/07", "PICT0003.JPG", "PICT0002.JPG", "2024/05/06", "PICT0001.JPG"), rows(list));
        FileBusinessEntity newest = list.get(1);
        assertEquals(FileBusinessEntity.DataSource.DEVICE, newest.getDataSource());
        // The extra value is the camera-side path, including the eMMC folder prefix.
        assertEquals("/emmc/Photo/PICT0003.JPG", newest.getExtra());
        assertEquals("2024/05/07 09:00:00", newest.getTime());
    }

    @Test
    public void localScanListsTheTabsTypeAndRemovesUnfinishedDownloads() throws Exception {
        write(new File(FileConstant.PHOTO_MEDIA_DIR_PATH, "20240506100000_PICT0001.JPG"), 10, at(6, 10));
        write(new File(FileConstant.PHOTO_MEDIA_DIR_PATH, "20240507090000_PICT0003.JPG"), 10, at(7, 9));
        // A name with _tmp_ and digits before the extension is treated as an unfinished download,
        // and loading deletes it.
        File unfinished = write(new File(FileConstant.PHOTO_MEDIA_DIR_PATH, "20240507080000_PICT0002_tmp_1715068800000.JPG"), 10, at(7, 8));
        // .nomedia is neither listed nor deleted.
        File hidden = write(new File(FileConstant.PHOTO_MEDIA_DIR_PATH, ".nomedia"), 0, at(7, 8));
        write(new File(FileConstant.VIDEO_MEDIA_DIR_PATH, "20240507100000_MOVI0001.MP4"), 10, at(7, 10));
        write(new File(FileConstant.CUT_MEDIA_DIR_PATH, "2024_0505_120000.mp4"), 10, at(5, 12));

        // Each call scans only its type's folder, so the video and cut files written above are
        // missing from this list.
        presenter.loadLocalFile(FileBusinessEntity.FileType.PHOTO);
        assertEquals(Arrays.asList("2024/05/07", "20240507090000_PICT0003.JPG", "2024/05/06", "20240506100000_PICT0001.JPG"), rows(next()));
        assertFalse(unfinished.exists());
        assertTrue(hidden.exists());

        presenter.loadLocalFile(FileBusinessEntity.FileType.VIDEO);
        assertEquals(Arrays.asList("2024/05/07", "20240507100000_MOVI0001.MP4"), rows(next()));

        presenter.loadLocalFile(FileBusinessEntity.FileType.CUT);
        // Cut files come from a folder of their own and are marked LOCAL_PROCESSED rather than as
        // camera files.
        List<FileBusinessEntity> cut = next();
        assertEquals(Arrays.asList("2024/05/05", "2024_0505_120000.mp4"), rows(cut));
        assertEquals(FileBusinessEntity.DataSource.LOCAL_PROCESSED, cut.get(1).getDataSource());
    }
}
