/*
 * Turns a file path into a FileProvider content uri, wraps it in an ACTION_SEND intent whose type
 * comes from the file's extension, and starts that intent through a chooser.
 */
package com.pelveren.android.corebase.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.pelveren.android.base.logger.Logger;

import java.io.File;
import java.util.Locale;

/**
 * Shares a local file with other apps through the system share sheet.
 * <p>
 * The file is handed out as a content uri of the app's {@link FileProvider}, whose authority the
 * caller names and whose paths must cover the file.
 * </p>
 */
public final class XShare {

    private XShare() {
    }

    /**
     * Opens the share sheet for one file.
     *
     * @param activity  the activity the share sheet is started from
     * @param filePath  the file to share
     * @param authority the authority of the app's FileProvider
     * @param title     the title of the share sheet
     */
    public static void share(Activity activity, String filePath, String authority, String title) {
        File file = new File(filePath);
        // Throws IllegalArgumentException when the provider's configured paths do not cover the
        // file.
        Uri uri = FileProvider.getUriForFile(activity, authority, file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(getMimeType(file.getName()));
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Grants the receiving app read access to this one uri, which it needs to open the
        // content.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Logger.d("share %s as %s", filePath, uri);
        activity.startActivity(Intent.createChooser(intent, title));
    }

    private static String getMimeType(String name) {
        int dot = name.lastIndexOf('.');
        String type = dot < 0 ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
        return type != null ? type : "*/*";
    }
}
