/*
 * Static helpers for the app's local media storage: building photo, video and cut paths, probing
 * and copying folders, measuring and clearing the cache together with leftover "_tmp_" download
 * files, formatting dates and sizes as text, and holding two in-memory list caches. Cache size and
 * cache cleanup both take their temp file list from getDownloadTmpFileList, which walks the movie
 * and picture roots for three named subfolders. Local paths come from getLocalPathDirByFileType.
 * For device-sourced entities, getLocalFileUri also puts the digits that getEntityTime strips from
 * the entity's time in front of the name. The two caches are static references that callers set,
 * read and release.
 */
package com.pelveren.lercenker.common.util;

import android.app.Activity;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.pelveren.android.androidfit.XFileUtil;
import com.pelveren.android.base.logger.Logger;
import com.pelveren.lercenker.common.constant.FileConstant;
import com.pelveren.lercenker.common.entity.FileBusinessEntity;
import com.pelveren.lercenker.common.entity.FileDetail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.permissionx.guolindev.PermissionX;

public final class FileUtil {
    /**
     * Holds whatever list setFileDetailListCache was given; releaseFileDetailListCache clears that
     * same list object before dropping the reference.
     */
    private static List<FileDetail> mFileDetailCache;
    private static List<FileBusinessEntity> mDeviceFileListCache;
    /**
     * Divisors are doubles so formatSize divides in floating point and keeps fractions such as
     * 1.5K.
     */
    private static final double KB = 1024;
    private static final double MB = 1024 * 1024;
    private static final double GB = 1024 * 1024 * 1024;
    public static int mCurrentMemoryCardType = -1;

    /**
     * Probes write access at path. It creates missing parent folders, creates the file if absent,
     * then deletes it, so on success only the folders remain. Results are only logged and
     * exceptions only printed, so callers never learn of a failure.
     */
    private static void checkFileOperation(String path) {
        try {
            File file = new File(path);
            if (file.getParentFile() != null && !file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            if (!file.exists()) {
                Logger.d("create new file: %s", file.createNewFile());
            }
            if (file.exists()) {
                Logger.d("delete file: %s", file.delete());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Starts the storage permission request with an empty callback, then probes the video and
     * photo folders immediately, without waiting for the user's answer.
     */
    public static void checkPermission(FragmentActivity activity) {
        PermissionX.init(activity)
                .permissions(PermissionUtil.getStoragePermissions())
                .request((allGranted, grantedList, deniedList) -> {
                });
        String storage_root = FileConstant.VIDEO_MEDIA_DIR_PATH + File.separator + "test.MP4";
        checkFileOperation(storage_root);
        String storage_root_photo = FileConstant.PHOTO_MEDIA_DIR_PATH + File.separator + "test.JPG";
        checkFileOperation(storage_root_photo);
    }


    /**
     * 清除app缓存及下载临时文件
     */
    public static boolean clearAllCache(Activity activity) {
        // Collects the paths of "_tmp_" files under the movie and picture roots so they can be
        // handed to XFileUtil.delete.
        List<FileBusinessEntity> downloadTmpFileList = getDownloadTmpFileList();
        Object[] urls = new Object[downloadTmpFileList.size()];
        for (int i = 0; i < urls.length; i++) {
            urls[i] = downloadTmpFileList.get(i).getUrl();
        }
        XFileUtil.delete(activity, urls);
        // The external cache is only touched while external storage is mounted, and its deletion
        // result is ignored.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            deleteDir(activity.getExternalCacheDir());
        }
        // The return value reflects only the internal cache folder, which deleteDir removes along
        // with the folder itself.
        return deleteDir(activity.getCacheDir());
    }

    /**
     * Streams oldPath into newPath in 1 KB chunks, creating or truncating newPath. Any exception,
     * such as a missing source, yields false with nothing logged, and a partly written target may
     * remain.
     */
    public static boolean copyFile(String oldPath, String newPath) {
        boolean flag = false;
        try (InputStream inputStream = new FileInputStream(oldPath);
             FileOutputStream fileOutputStream = new FileOutputStream(newPath)) {
            int byteread = 0;
            byte[] buffer = new byte[1024];
            while ((byteread = inputStream.read(buffer)) > 0) {
                fileOutputStream.write(buffer, 0, byteread);
            }
            flag = true;
        } catch (Exception e) {
        }
        return flag;
    }

    /**
     * Recursively copies the contents of oldPath into newPath, creating newPath first. It returns
     * false at the first problem and leaves whatever was already copied in place. A source that
     * cannot be listed also fails.
     */
    public static boolean copyFolder(String oldPath, String newPath) {
        try {
            File newFile = new File(newPath);
            if (!newFile.exists() && !newFile.mkdirs()) {
                Logger.d("copy folder failed: cannot create directory");
                return false;
            }
            File fs = new File(oldPath);
            String[] file = fs.list();
            if (file == null) {
                return false;
            }
            File temp = null;
            for (String s : file) {
                // Avoids a doubled separator when oldPath already ends with one.
                if (oldPath.endsWith(File.separator)) {
                    temp = new File(oldPath + s);
                } else {
                    temp = new File(oldPath + File.separator + s);

                }
                // Plain files are copied here; subfolders recurse in the else branch with the same
                // stop-at-first-failure rule.
                if (!temp.isDirectory()) {
                    //copy file
                    if (!temp.exists()) {
                        Logger.d("copy folder failed: old file not exist");
                        return false;
                    }
                    if (!temp.isFile()) {
                        Logger.d("copy folder failed:  old file not file");
                        return false;
                    }
                    if (!temp.canRead()) {
                        Logger.d("copy folder failed: old file cannot read");
                        return false;
                    }
                    try (FileInputStream input = new FileInputStream(temp);
                         FileOutputStream output = new FileOutputStream(newPath + "/" + temp.getName())) {
                        byte[] b = new byte[1024];
                        int len;
                        while ((len = input.read(b)) != -1) {
                            output.write(b, 0, len);
                        }
                        output.flush();
                    }


                } else if (!copyFolder(oldPath + "/" + s, newPath + "/" + s)) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Treats any path containing a dot as a file and creates only its parent, e.g. a/b/c.jpg
     * creates a/b. Otherwise the whole path is created as folders. Nothing happens if the path
     * already exists.
     */
    public static void createPath(String path) {
        File file = new File(path);
        if (!file.exists()) {
            try {
                if (path.contains(".")) {
                    File parent = file.getParentFile();
                    // A dotted path with no parent gives a null parent here; the resulting
                    // exception is caught and printed.
                    if (!parent.exists()) {
                        parent.mkdirs();
                    }
                } else {
                    file.mkdirs();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes a single file, or a folder only if it is empty; the result is discarded.
     */
    public static void deletFile(String fileName) {
        File file = new File(fileName);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Deletes depth-first and stops at the first child that fails, leaving the rest in place. A
     * plain file is deleted directly. A null or unlistable directory fails.
     */
    private static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            if (children == null) {
                return false;
            }
            for (String child : children) {
                boolean success = deleteDir(new File(dir, child));
                if (!success) {
                    return false;
                }
            }
        }
        return dir != null && dir.delete();
    }

    /**
     * Input goes through parseDateTimeFromFileName first. A short input or a parse failure yields
     * "".
     */
    public static String formatDate(String date) {
        //"yyyyMMddHHmmss" -> yyyy/MM/dd
        DateFormat src = new SimpleDateFormat("yyyyMMddHHmmss");
        DateFormat target = new SimpleDateFormat("yyyy/MM/dd");
        String time = "";
        try {
            // Callers in this class pass formatTime output (yyyy/MM/dd HH:mm:ss), which strips
            // down to the 14 digits that src expects.
            String dateTime = parseDateTimeFromFileName(date);
            if (dateTime != null) {
                time = target.format(src.parse(dateTime));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return time;
    }

    public static String formatDateTime(String dateTime) {
        //"yyyyMMddHHmmss" -> yyyy/MM/dd HH:mm
        DateFormat src = new SimpleDateFormat("yyyyMMddHHmmss");
        DateFormat target = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        String time = "";
        try {
            // If src.parse fails, the catch leaves time holding the stripped 14-character string,
            // so that string is returned instead of "".
            time = parseDateTimeFromFileName(dateTime);
            if (TextUtils.isEmpty(time)) {
                return "";
            }
            time = target.format(src.parse(time));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return time;
    }

    /**
     * Picks the largest unit whose value is at least 1 and formats it with one decimal. For
     * example, 1536 bytes gives 1.5K and 1048576 gives 1.0M. Anything under 1024 is shown as a
     * whole byte count, such as 500B.
     */
    public static String formatSize(long size) {
        DecimalFormat decimalFormat = new DecimalFormat("###.0");
        double s = size / GB;
        if (s >= 1) {
            return decimalFormat.format(s) + "G";
        }
        s = size / MB;
        if (s >= 1) {
            return decimalFormat.format(s) + "M";
        }
        s = size / KB;
        if (s >= 1) {
            return decimalFormat.format(s) + "K";
        } else {
            return size + "B";
        }
    }

    /**
     * Formats epoch milliseconds in the device's default time zone as yyyy/MM/dd HH:mm:ss.
     */
    public static String formatTime(long time) {
        Calendar calendar = Calendar.getInstance();
        DateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        calendar.setTimeInMillis(time);
        return simpleDateFormat.format(calendar.getTime());
    }

    public static List<FileBusinessEntity> getDeviceFileListCache() {
        return mDeviceFileListCache;
    }

    /**
     * The local-normal source lists the photo folder, then the video folder; every other source
     * gets only the cut folder.
     */
    public static List<Integer> getDirList(int dataSource) {
        List<Integer> dirList = new ArrayList<>();
        if (dataSource == FileBusinessEntity.DataSource.LOCAL_NORMAL) {
            dirList.add(FileBusinessEntity.FileType.PHOTO);
            dirList.add(FileBusinessEntity.FileType.VIDEO);
        } else {
            dirList.add(FileBusinessEntity.FileType.CUT);
        }
        return dirList;
    }

    /**
     * Entries from the movie root come first, followed by those from the picture root.
     */
    private static List<FileBusinessEntity> getDownloadTmpFileList() {
        List<FileBusinessEntity> entities = new ArrayList<>();
        entities.addAll(getDownloadTmpFilesByDir(FileConstant.MOVIES_ROOT_STORAGE_PATH));
        entities.addAll(getDownloadTmpFilesByDir(FileConstant.PICTURES_ROOT_STORAGE_PATH));
        return entities;
    }

    /**
     * Searches only the three named subfolders, one level deep, and keeps only names containing
     * "_tmp_". Each entity gets the file's path as url, its byte length as size text, and a time
     * and date derived from its modification time.
     */
    private static List<FileBusinessEntity> getDownloadTmpFilesByDir(String filePath) {
        List<FileBusinessEntity> entities = new ArrayList<>();
        File downloadDir = new File(filePath);
        File[] listFiles = downloadDir.listFiles();
        if (listFiles == null || listFiles.length == 0) {
            return entities;
        }
        for (File downloadSubDir : listFiles) {
            int fileType;
            int dataSource;
            if ("Trail Hunter_Photo".equals(downloadSubDir.getName())) {
                fileType = FileBusinessEntity.FileType.PHOTO;
                dataSource = FileBusinessEntity.DataSource.LOCAL_NORMAL;
            } else if ("Trail Hunter_Video".equals(downloadSubDir.getName())) {
                fileType = FileBusinessEntity.FileType.VIDEO;
                dataSource = FileBusinessEntity.DataSource.LOCAL_NORMAL;
            } else if ("Trail Hunter_Cut".equals(downloadSubDir.getName())) {
                fileType = FileBusinessEntity.FileType.CUT;
                dataSource = FileBusinessEntity.DataSource.LOCAL_PROCESSED;
            } else {
                continue;
            }
            // Reassigning listFiles does not disturb the outer loop, which already holds the
            // parent array.
            listFiles = downloadSubDir.listFiles();
            if (listFiles == null || listFiles.length == 0) {
                continue;
            }
            for (File file : listFiles) {
                if (file.getName().contains("_tmp_")) {
                    FileBusinessEntity entity = new FileBusinessEntity(dataSource, FileBusinessEntity.DisplayType.DATA);
                    entity.setFileType(fileType);
                    entity.setName(file.getName());
                    entity.setSize(String.valueOf(file.length()));
                    entity.setTime(formatTime(file.lastModified()));
                    // The date is derived from the time string set just above, so setTime must run
                    // first.
                    entity.setDate(formatDate(entity.getTime()));
                    entity.setUrl(file.getPath());
                    entities.add(entity);
                }
            }
        }
        return entities;
    }

    /**
     * Strips slashes, colons and spaces, so a yyyy/MM/dd HH:mm:ss time becomes 14 digits in the
     * same order.
     */
    public static String getEntityTime(FileBusinessEntity fileBusinessEntity) {
        return fileBusinessEntity.getTime().replace("/", "").replace(":", "").replace(" ", "");

    }

    public static List<FileDetail> getFileDetailListCache() {
        return mFileDetailCache;
    }

    /**
     * Applies the same stripping as getEntityTime to a FileDetail's time.
     */
    public static String getFileDetailTime(FileDetail fileDetail) {
        return fileDetail.getTime().replace("/", "").replace(":", "").replace(" ", "");

    }

    /**
     * The extension check runs before the name check, so extension "33" gives EFILE even for a
     * video-looking name. An empty name falls through to PHOTO.
     */
    public static int getFileType(String name, String extension) {
        if ("33".equals(extension)) {
            return FileBusinessEntity.FileType.EFILE;
        }
        if (!TextUtils.isEmpty(name) && isVideoByFileName(name)) {
            return FileBusinessEntity.FileType.VIDEO;
        }
        return FileBusinessEntity.FileType.PHOTO;
    }

    /**
     * Sums file lengths recursively. If the folder cannot be listed, the null array throws inside
     * the try before anything is added, so that folder counts as 0.
     */
    public static long getFolderSize(java.io.File file) throws Exception {
        long size = 0;
        try {
            java.io.File[] fileList = file.listFiles();
            for (int i = 0; i < fileList.length; i++) {
                if (fileList[i].isDirectory()) {
                    size = size + getFolderSize(fileList[i]);
                } else {
                    size = size + fileList[i].length();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * Converts bytes to M below 1 GB, to G below 1 TB, and to T otherwise, with two decimals
     * rounded half up. For example, 524288000 bytes gives 500.00M. There is no K or B unit, so
     * 1024 bytes gives 0.00M.
     */
    public static String getFormatSize(double size) {
        double megaByte = size / 1024 / 1024;
        double gigaByte = megaByte / 1024;
        if (gigaByte < 1) {
            // Building the BigDecimal from Double.toString rounds the printed decimal value, not
            // the double's full binary expansion.
            BigDecimal b = new BigDecimal(Double.toString(megaByte));
            return b.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "M";
        }

        double teraByte = gigaByte / 1024;
        if (teraByte < 1) {
            BigDecimal b = new BigDecimal(Double.toString(gigaByte));
            return b.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "G";
        }

        return new BigDecimal(teraByte).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "T";
    }

    /**
     * Device-sourced entities get the 14-digit time from getEntityTime and an underscore in front
     * of the name, so same-named files from different times map to different local paths. Other
     * sources keep the bare name.
     */
    public static String getLocalFileUri(FileBusinessEntity businessEntity) {
        if (FileBusinessEntity.DataSource.DEVICE == businessEntity.getDataSource()) {
            return getLocalPathDirByFileType(businessEntity) + File.separator + getEntityTime(businessEntity) + "_" + businessEntity.getName();
        } else {
            return getLocalPathDirByFileType(businessEntity) + File.separator + businessEntity.getName();
        }
    }

    public static String getLocalPathDirByFileType(FileBusinessEntity businessEntity) {
        String path;
        switch (businessEntity.getFileType()) {
            case FileBusinessEntity.FileType.PHOTO:
                path = FileConstant.PHOTO_MEDIA_DIR_PATH;
                break;
            case FileBusinessEntity.FileType.CUT:
                path = FileConstant.CUT_MEDIA_DIR_PATH;
                break;
            case FileBusinessEntity.FileType.VIDEO:
                path = FileConstant.VIDEO_MEDIA_DIR_PATH;
                break;
            case FileBusinessEntity.FileType.EFILE:
                // EFILE entries go to the video or photo folder according to the video-extension
                // test on their name.
                if (isVideoByFileName(businessEntity.getName())) {
                    path = FileConstant.VIDEO_MEDIA_DIR_PATH;
                } else {
                    path = FileConstant.PHOTO_MEDIA_DIR_PATH;
                }
                break;
            // Unknown file types return null; string concatenation in getLocalFileUri then turns
            // it into the text null at the start of the path.
            default:
                path = null;
                break;
        }
        return path;
    }

    /**
     * Totals the internal cache, the external cache when mounted, and the sizes of the "_tmp_"
     * download files, then formats the sum with formatSize. It also asks the media scanner to scan
     * those temp paths.
     */
    public static String getTotalCacheSize(Context context) throws Exception {
        long cacheSize = getFolderSize(context.getCacheDir());
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            cacheSize += getFolderSize(context.getExternalCacheDir());
        }
        List<FileBusinessEntity> downloadTmpFileList = getDownloadTmpFileList();
        Object[] urls = new Object[downloadTmpFileList.size()];
        for (int i = 0; i < urls.length; i++) {
            urls[i] = downloadTmpFileList.get(i).getUrl();
            // The size text was set from File.length, so it parses as a whole number.
            cacheSize += Long.parseLong(downloadTmpFileList.get(i).getSize());
        }
        // An Object[] binds to the varargs overload, which keeps only the String entries.
        scannerMediaFile(context, urls);
        return formatSize(cacheSize);
    }

    /**
     * Matches only all-upper or all-lower suffixes, so a name ending in Mp4 is not treated as
     * video. name must not be null.
     */
    public static boolean isVideoByFileName(String name) {
        return name.endsWith("MOV") || name.endsWith("mov")
                || name.endsWith("MP4") || name.endsWith("mp4")
                || name.endsWith("AVI") || name.endsWith("avi")
                || name.endsWith("TS") || name.endsWith("ts");
    }

    /**
     * Removes underscores and hyphens, then keeps the first 8 characters. The stripped name needs
     * at least 8 characters or substring throws.
     */
    public static String parseDateFromFileName(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        return name.replace("_", "").replace("-", "").substring(0, 8);
    }

    /**
     * The length check applies to the raw name. After _, -, spaces, colons and slashes are
     * removed, the first 14 characters are returned, which callers parse as yyyyMMddHHmmss.
     */
    public static String parseDateTimeFromFileName(String name) {
        if (TextUtils.isEmpty(name) || name.length() < 14) {
            return null;
        }
        return name.replace("_", "").replace("-", "")
                .replace(" ", "")
                .replace(":", "")
                .replace("/", "").substring(0, 14);
    }

    /**
     * Clears the very list that setDeviceFileListCache was given, so any holder of that list sees
     * it emptied.
     */
    public static void releaseDeviceFileListCache() {
        if (mDeviceFileListCache != null) {
            mDeviceFileListCache.clear();
            mDeviceFileListCache = null;
        }
    }

    public static void releaseFileDetailListCache() {
        if (mFileDetailCache != null) {
            mFileDetailCache.clear();
            mFileDetailCache = null;
        }
    }

    /**
     * Scans one absolute path with no mime type and no completion callback; a null file or context
     * does nothing.
     */
    public static void scannerMediaFile(Context context, File file) {
        if (file == null || context == null) {
            return;
        }
        MediaScannerConnection.scanFile(context.getApplicationContext(),
                new String[]{file.getAbsolutePath()},
                null, null);
    }

    public static void setDeviceFileListCache(List<FileBusinessEntity> businessEntityList) {
        mDeviceFileListCache = businessEntityList;
    }

    public static void setFileDetailListCache(List<FileDetail> fileDetailCache) {
        FileUtil.mFileDetailCache = fileDetailCache;
    }

    /**
     * Non-String entries are dropped silently, and if none remain no scan is requested.
     */
    public static void scannerMediaFile(Context context, Object... paths) {
        if (paths == null || context == null) {
            return;
        }
        List<String> tmpList = new ArrayList<>();
        for (Object obj : paths) {
            if (obj instanceof String) {
                tmpList.add((String) obj);
            }
        }
        if (tmpList.isEmpty()) {
            return;
        }
        MediaScannerConnection.scanFile(context.getApplicationContext(),
                tmpList.toArray(new String[]{}),
                null, null);
    }

    /**
     * Maps recognised folder names to keys 0 (Photo, photo), 1 (norm, Movie) and 2 (emr, EVideo),
     * and skips unknown names. The TreeMap iterates in key order, and a later name with the same
     * key replaces an earlier one, so photo then Photo yields {0=Photo}.
     */
    public static Map<Integer,String> getDirList(String[] dirList){
        Map<Integer,String> keySet = new TreeMap<>();
        for (String dirTypeName : dirList) {
            switch (dirTypeName) {
                case "Photo":
                case "photo": {
                    keySet.put(0, dirTypeName);
                    break;
                }
                case "norm":
                case "Movie": {
                    keySet.put(1, dirTypeName);
                    break;
                }
                case "emr":
                case "EVideo": {
                    keySet.put(2, dirTypeName);
                    break;
                }
                default:
                    break;
            }
        }
        return keySet;
    }
}
