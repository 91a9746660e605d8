/*
 * Keeps only the String paths it is given and starts MediaDeleteActivity for result with them, so
 * the deletion and any consent screen happen there and the caller learns the outcome under
 * REQUEST_CODE_DELETE.
 */
package com.pelveren.android.androidfit;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;

/**
 * Deletes files in the phone's shared storage the way the Android version allows.
 */
public class XFileUtil {

    /**
     * The request code of the activity result that ends every {@link #delete} call.
     */
    public static final int REQUEST_CODE_DELETE = 110;

    private XFileUtil() {
    }

    /**
     * Deletes the files at these paths (Strings; anything else is skipped). From Android 11 the
     * system asks the user to confirm the deletion of media files. However it goes, the activity
     * gets onActivityResult with request code 110: RESULT_OK when the files are gone.
     */
    public static void delete(Activity activity, Object... paths) {
        ArrayList<String> list = new ArrayList<>();
        // A null array, or one with no String entries, still starts the activity, which then
        // finishes at once with RESULT_OK.
        if (paths != null) {
            for (Object path : paths) {
                if (path instanceof String) {
                    list.add((String) path);
                }
            }
        }
        Intent intent = new Intent(activity, MediaDeleteActivity.class);
        intent.putStringArrayListExtra(MediaDeleteActivity.EXTRA_PATHS, list);
        activity.startActivityForResult(intent, REQUEST_CODE_DELETE);
    }
}
