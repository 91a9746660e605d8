/*
 * Takes a list of paths from its starting intent and looks each one up in the media store's image
 * and video collections. Each file is then deleted one of three ways: queued for a single system
 * delete request from Android 11, removed through the resolver and then the file system before
 * that, or deleted straight from the file system when the media store has no entry for it. The
 * result set here, or the consent screen's answer passed on by onActivityResult, is what the
 * caller receives.
 */
package com.pelveren.android.androidfit;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A screen without a view that XFileUtil starts for result: it deletes the files it is given and
 * finishes with RESULT_OK when they are gone. Files the media store knows are deleted through it;
 * from Android 11 that needs the user's consent, which the system asks for here. Files the media
 * store does not know are deleted directly.
 */
public class MediaDeleteActivity extends Activity {

    static final String EXTRA_PATHS = "extra_paths";

    private static final int REQUEST_CODE_CONSENT = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, a recreated activity would build and send a second delete request while
        // the first consent screen is still showing.
        if (savedInstanceState != null) {
            // The consent screen is already up; its answer comes to onActivityResult.
            return;
        }
        List<String> paths = getIntent().getStringArrayListExtra(EXTRA_PATHS);
        ContentResolver resolver = getContentResolver();
        List<Uri> mediaUris = new ArrayList<>();
        boolean allDeleted = true;
        if (paths != null) {
            for (String path : paths) {
                Uri uri = findMediaUri(resolver, path);
                // From Android 11 a media file is only collected here; its deletion waits for the
                // one consent request below, so no file-system delete is tried for it.
                if (uri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    mediaUris.add(uri);
                    continue;
                }
                if (uri != null) {
                    // Before Android 11 the entry is removed from the media store and the file is
                    // then deleted as well.
                    resolver.delete(uri, null, null);
                }
                File file = new File(path);
                // A missing file is not a failure: only an existing file that cannot be deleted
                // turns the result into RESULT_CANCELED.
                if (file.exists() && !file.delete()) {
                    allDeleted = false;
                }
            }
        }
        // One request covers every collected uri, so the user confirms once for the whole list,
        // and the activity stays open until the answer arrives.
        if (!mediaUris.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            PendingIntent request = MediaStore.createDeleteRequest(resolver, mediaUris);
            try {
                startIntentSenderForResult(request.getIntentSender(), REQUEST_CODE_CONSENT, null, 0, 0, 0);
                return;
            } catch (IntentSender.SendIntentException e) {
                allDeleted = false;
            }
        }
        setResult(allDeleted ? RESULT_OK : RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_CONSENT) {
            // The system's answer is passed on as it is: RESULT_OK when the user agreed,
            // RESULT_CANCELED when they declined.
            setResult(resultCode);
            finish();
        }
    }

    /**
     * The media store's entry (a photo or a video) for the file at this path, or null when it has
     * none.
     */
    private static Uri findMediaUri(ContentResolver resolver, String path) {
        Uri[] collections = {MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI};
        for (Uri collection : collections) {
            // Matches on the DATA column, the stored absolute path, so the path must be spelled
            // exactly as the media store holds it; try-with-resources closes each cursor.
            try (Cursor cursor = resolver.query(collection, new String[]{MediaStore.MediaColumns._ID},
                    MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    return ContentUris.withAppendedId(collection, cursor.getLong(0));
                }
            }
        }
        return null;
    }
}
