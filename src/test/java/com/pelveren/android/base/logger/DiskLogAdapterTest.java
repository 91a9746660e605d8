/*
 * Checks that the disk adapter filters by its loggable. With only ERROR and above allowed, both
 * error calls reach a single file in the log folder and the debug and warning lines do not. The
 * exception's class and message are written as well.
 */
package com.pelveren.android.base.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DiskLogAdapterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writesOnlyWhatItsLoggableLetsThrough() throws Exception {
        // The folder does not exist yet; listFiles below only works if the adapter creates it on
        // first write.
        File logDir = new File(folder.getRoot(), "log");
        // Built as LercenkerApplication builds it: errors and above only.
        Logger.addLogAdapter(DiskLogAdapter.newBuilder()
                .tag("TrailHunter")
                .loggable((priority, tag) -> priority >= Log.ERROR)
                .logFolderPath(logDir.getPath())
                .build());

        Logger.d("debug line %d", 1);
        Logger.w("warning line");
        Logger.e("error line %s", "two");
        Logger.e(new IllegalStateException("boom"), "failure %d", 3);

        File[] files = logDir.listFiles();
        // Exactly one file: both error calls go into the same file.
        assertEquals(1, files.length);
        String text = String.join("\n", Files.readAllLines(files[0].toPath()));
        // Checks the line format: priority letter, slash, tag, colon, then the formatted message.
        assertTrue(text.contains("E/TrailHunter: error line two"));
        assertTrue(text.contains("failure 3"));
        assertTrue(text.contains("IllegalStateException: boom"));
        assertTrue(!text.contains("debug line") && !text.contains("warning line"));
    }
}
