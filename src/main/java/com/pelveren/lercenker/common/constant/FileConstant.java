/*
 * Builds absolute folder paths once, when the class is first loaded: the public Pictures and
 * Movies roots from Environment, each joined by the platform separator to one fixed folder name.
 * Because they are static finals, later changes to storage are not picked up.
 */
package com.pelveren.lercenker.common.constant;

import android.os.Environment;

import java.io.File;

/**
 * The app's media folders in the phone's shared storage: photos under Pictures, videos and cut
 * videos under Movies. The local file lists scan exactly these folder names.
 */
public class FileConstant {

    public static final String PICTURES_ROOT_STORAGE_PATH =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();

    public static final String MOVIES_ROOT_STORAGE_PATH =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath();

    public static final String PHOTO_MEDIA_DIR_PATH = PICTURES_ROOT_STORAGE_PATH + File.separator + "Trail Hunter_Photo";

    /**
     * The video folder and the cut folder are siblings under the same Movies root.
     */
    public static final String VIDEO_MEDIA_DIR_PATH = MOVIES_ROOT_STORAGE_PATH + File.separator + "Trail Hunter_Video";

    public static final String CUT_MEDIA_DIR_PATH = MOVIES_ROOT_STORAGE_PATH + File.separator + "Trail Hunter_Cut";
}
