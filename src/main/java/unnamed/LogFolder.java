/*
 * A single static helper derives the log path from the app's own directories, so a Context is all
 * that callers need.
 */
package unnamed;

import android.content.Context;

import java.io.File;

/**
 * Where the app keeps its log and crash files: the folder "log" in the app's own external files
 * directory, or in its internal files directory when no external storage is mounted. Neither
 * needs a storage permission, so the disk logger and the crash handler can write from the start.
 */
public class LogFolder {

    private LogFolder() {
    }

    /**
     * The path of the log folder. The folder itself is created by whoever writes into it.
     */
    public static String getPath(Context context) {
        File root = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when external storage is unavailable, so the internal
        // directory is the fallback.
        if (root == null) {
            root = context.getFilesDir();
        }
        // Only builds the path: repeat calls return the same string and create nothing on disk.
        return new File(root, "log").getAbsolutePath();
    }
}
