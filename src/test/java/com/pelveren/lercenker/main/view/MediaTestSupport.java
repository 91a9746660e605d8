/*
 * Static helpers for the media screens' tests. One points Robolectric's external storage at the
 * folders that FileConstant computed. Another copies fixture media from the test resources into
 * those folders, and a third polls the main looper until work done on other threads shows.
 */
package com.pelveren.lercenker.main.view;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelveren.lercenker.common.constant.FileConstant;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test data and waiting for the media screens' tests. */
final class MediaTestSupport {

    private MediaTestSupport() {
    }

    /**
     * Lays the shared storage out as on a phone: Pictures and Movies inside the external storage
     * root, at the folders FileConstant took when it was first read.
     */
    static void alignStorage() {
        // Both the external storage directory and its public directory are set to the parent of
        // the movies root, so lookups through Environment land in the folders FileConstant already
        // holds.
        File root = new File(FileConstant.MOVIES_ROOT_STORAGE_PATH).getParentFile();
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(root.toPath());
    }

    /** Copies a test resource of src/test/resources/media into dir under name. */
    static File copy(String resource, String dir, String name) throws Exception {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        // A missing resource makes the copy fail instead of leaving an empty file, and
        // REPLACE_EXISTING lets a later test overwrite a file left by an earlier one.
        try (InputStream in = MediaTestSupport.class.getResourceAsStream("/media/" + resource)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    /**
     * Runs the main looper, a frame at a time, until the condition holds, for work done on other
     * threads.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round advances the looper clock by one 16 ms frame and then sleeps 10 ms of real
        // time so other threads can post their results. If the condition still fails after 20
        // seconds, it throws.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Thread.sleep(10);
        }
    }
}
