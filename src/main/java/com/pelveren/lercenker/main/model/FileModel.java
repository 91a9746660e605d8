/*
 * Groups file entities into date-sectioned lists, builds download tasks for entities not yet
 * stored locally, scans local media folders, and converts LinkFile records into entities. sortData
 * rebuilds the shared localCache as date → file type → entities. getDeviceFileList and getFileList
 * then walk that cache and emit one header entity per date, followed by its files, newest first.
 * getDownloadTaskList gives target files a "_tmp_" marker, and sortData deletes any local file
 * that carries that marker instead of listing it. getFileListByDir runs its scan on an Rx stream
 * and hands the result to the given observer.
 */
package com.pelveren.lercenker.main.model;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.pelveren.android.androidfit.XFileUtil;
import com.pelveren.android.base.logger.Logger;
import com.pelveren.android.corebase.download.Task;
import com.pelveren.android.corebase.download.XDownload;
import com.pelveren.lercenker.common.constant.FileConstant;
import com.pelveren.lercenker.common.entity.DownloadTask;
import com.pelveren.lercenker.common.entity.FileBusinessEntity;
import com.pelveren.lercenker.common.util.DateUtil;
import com.pelveren.lercenker.common.util.FileUtil;
import com.pelveren.lercenker.common.util.RxHelper;
import com.pelveren.open.link.LinkFile;

import com.uber.autodispose.AutoDisposeConverter;

import io.reactivex.Observable;
import io.reactivex.Observer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FileModel {

    /**
     * Volatile so that, once getInstance sees a non-null value outside the lock, it sees a fully
     * constructed instance.
     */
    private static volatile FileModel mInstance;

    /**
     * Maps date string → file type → entities. Every sortData call clears and refills it, and the
     * two list getters read it right after, so it holds the grouping of the last list passed in.
     */
    private Map<String, Map<Integer, List<FileBusinessEntity>>> localCache;

    /**
     * The second null check inside the lock stops two threads that both passed the first check
     * from each creating an instance.
     */
    public static FileModel getInstance() {
        if (mInstance == null) {
            synchronized (FileModel.class) {
                if (mInstance == null) {
                    mInstance = new FileModel();
                }
            }
        }

        return mInstance;
    }

    private FileModel() {
        // The reversed comparator keeps date keys in descending String order, so iteration yields
        // the greatest date string first.
        localCache = new TreeMap<>((o1, o2) -> o2.compareTo(o1));
    }

    /**
     * Entities with an empty date are dropped. All others are grouped under their date and then
     * under their file type in the inner map.
     */
    private void sortData(List<FileBusinessEntity> dataList) {
        localCache.clear();

        if(dataList != null && !dataList.isEmpty()) {
            for(FileBusinessEntity entity : dataList) {
                String date = entity.getDate();

                if(TextUtils.isEmpty(date)) {
                    continue;
                }

                // Names marked "_tmp_", which getDownloadTaskList gives to its target files, are
                // never grouped. If the local file exists it is deleted; otherwise the entity is
                // just skipped.
                if (entity.getName().contains("_tmp_")) {
                    String localPath = FileUtil.getLocalFileUri(entity);

                    Logger.d("download tmp file path: %s", localPath);

                    if (TextUtils.isEmpty(localPath) || !new File(localPath).exists()) {
                        continue;
                    }

                    Logger.d("delete download tmp file: %s", new File(localPath).delete());
                } else if(localCache.containsKey(date)) {
                    Map<Integer, List<FileBusinessEntity>> dateDataMap = localCache.get(date);

                    if(dateDataMap != null) {
                        if(dateDataMap.containsKey(entity.getFileType())) {
                            dateDataMap.get(entity.getFileType()).add(entity);
                        } else {
                            List<FileBusinessEntity> fileEntityList = new ArrayList<>();

                            fileEntityList.add(entity);
                            dateDataMap.put(entity.getFileType(), fileEntityList);
                        }
                    }
                } else {
                    List<FileBusinessEntity> fileEntityList = new ArrayList<>();
                    // The inner map orders types highest first, so types 0, 3 and 1 iterate as 3,
                    // 1, 0.
                    Map<Integer, List<FileBusinessEntity>> typeDataMap = new TreeMap<>((o1, o2) -> o2 - o1);

                    fileEntityList.add(entity);
                    typeDataMap.put(entity.getFileType(), fileEntityList);
                    localCache.put(date, typeDataMap);
                }
            }
        }
    }

    /**
     * Collects the local URIs for all entries and deletes them in one call. A null entry, or one
     * whose type is not fileType, ends the method before anything is deleted. The context must
     * be an Activity, or the cast throws.
     */
    public void deleteLocalFile(Context activity, int fileType, List<FileBusinessEntity> list) {
        if (list == null || list.isEmpty()) {
            return;
        }

        int size = list.size();
        Object[] uris = new Object[size];

        for (int i = 0; i < size; i++) {
            FileBusinessEntity data = list.get(i);
            if (data == null) {
                return;
            }

            if (data.getFileType() != fileType) {
                return;
            }

            uris[i] = FileUtil.getLocalFileUri(data);
        }

        XFileUtil.delete((Activity) activity, uris);
    }

    /**
     * Returns a flat list: for each date, a header entity built from 0 and the date string, then
     * every type group of that date. The sort runs in place on the lists held in localCache.
     */
    public List<FileBusinessEntity> getDeviceFileList(List<FileBusinessEntity> fileList) {
        sortData(fileList);

        List<FileBusinessEntity> dataList = new ArrayList<>();
        Iterator<Map.Entry<String, Map<Integer, List<FileBusinessEntity>>>> iterator = localCache.entrySet().iterator();

        while(iterator.hasNext()) {
            Map.Entry<String, Map<Integer, List<FileBusinessEntity>>> entry = iterator.next();

            dataList.add(new FileBusinessEntity(0, entry.getKey()));
            Iterator<Map.Entry<Integer, List<FileBusinessEntity>>> typeIterator = entry.getValue().entrySet().iterator();

            while(typeIterator.hasNext()) {
                Map.Entry<Integer, List<FileBusinessEntity>> typeEntry = typeIterator.next();
                List<FileBusinessEntity> typeFileList = typeEntry.getValue();

                // Reverse String order of getTime(): of two times that differ only in the last
                // digit, the larger string comes first.
                Collections.sort(typeFileList, (entity1, entity2) -> entity2.getTime().compareTo(entity1.getTime()));
                dataList.addAll(typeFileList);
            }
        }

        return dataList;
    }

    /**
     * Produces one DownloadTask per entity. Null entities, entities whose local file already
     * exists, and entities for which buildTask returns null are left out. fileList itself must not
     * be null, since the loop dereferences it.
     */
    public List<DownloadTask> getDownloadTaskList(List<FileBusinessEntity> fileList) {
        List<DownloadTask> downloadTaskList = new ArrayList<>();

        for(FileBusinessEntity entity : fileList) {
            if(entity == null) {
                continue;
            }

            String fPath;
            if (FileUtil.isVideoByFileName(entity.getName())) {
                // Videos and all other files go to separate media folders, with the entity time
                // and an underscore as prefix. String.replace swaps every dot, so "a.mp4" at
                // millisecond 1000 becomes "a_tmp_1000.mp4".
                fPath = FileConstant.VIDEO_MEDIA_DIR_PATH
                        + File.separator
                        + FileUtil.getEntityTime(entity)
                        + "_"
                        + entity.getName().replace(".", "_tmp_" + System.currentTimeMillis() + ".");
            } else {
                fPath = FileConstant.PHOTO_MEDIA_DIR_PATH
                        + File.separator
                        + FileUtil.getEntityTime(entity)
                        + "_"
                        + entity.getName().replace(".", "_tmp_" + System.currentTimeMillis() + ".");
            }

            // The existence check uses FileUtil.getLocalFileUri(entity), not fPath, which carries
            // a fresh timestamp on each call.
            if (new File(FileUtil.getLocalFileUri(entity)).exists()) {
                continue;
            }

            // The entity name becomes the task name and fPath the destination. The entity size is
            // carried alongside in the DownloadTask.
            Task downloadTask = XDownload.getInstance().buildTask(entity.getName(), entity.getUrl(), fPath, null);

            if(downloadTask != null) {
                DownloadTask task = new DownloadTask(downloadTask, entity.getSize());

                downloadTaskList.add(task);
            }
        }

        return downloadTaskList;
    }

    /**
     * Works like getDeviceFileList, filtered by headerType, where Integer.MAX_VALUE means no
     * filter. For any other value, a date lacking that type gets no header, and a date having it
     * contributes its header and only that type's entries. For example, headerType 1 adds nothing
     * for a date holding types 3 and 0.
     */
    public List<FileBusinessEntity> getFileList(int headerType, List<FileBusinessEntity> fileList) {
        sortData(fileList);

        List<FileBusinessEntity> dataList = new ArrayList<>();
        Iterator<Map.Entry<String, Map<Integer, List<FileBusinessEntity>>>> iterator = localCache.entrySet().iterator();

        while(iterator.hasNext()) {
            Map.Entry<String, Map<Integer, List<FileBusinessEntity>>> entry = iterator.next();

            if(headerType != Integer.MAX_VALUE && !entry.getValue().containsKey(headerType)) {
                continue;
            }

            dataList.add(new FileBusinessEntity(0, entry.getKey()));
            Iterator<Map.Entry<Integer, List<FileBusinessEntity>>> typeIterator = entry.getValue().entrySet().iterator();

            while(typeIterator.hasNext()) {
                Map.Entry<Integer, List<FileBusinessEntity>> typeEntry = typeIterator.next();

                // getKey() unboxes to int here, so != compares values, not Integer identities.
                if(headerType != Integer.MAX_VALUE && typeEntry.getKey() != headerType) {
                    continue;
                }

                List<FileBusinessEntity> typeFileList = typeEntry.getValue();

                Collections.sort(typeFileList, (entity1, entity2) -> entity2.getTime().compareTo(entity1.getTime()));
                dataList.addAll(typeFileList);
            }
        }

        return dataList;
    }

    /**
     * Threading comes from RxHelper.schedulersIO2Main, and the converter ties the subscription to
     * its AutoDispose scope.
     */
    public void getFileListByDir(String dirPath,
                                 Observer<List<FileBusinessEntity>> observer,
                                 AutoDisposeConverter<List<FileBusinessEntity>> converter) {
        Observable.just(dirPath)
                .map(dir -> {
                    List<FileBusinessEntity> dataList = new ArrayList<>();
                    File[] mediaRootFiles = new File(dir).listFiles();

                    // listFiles returns null for a missing or unreadable directory, which yields
                    // an empty list rather than an error.
                    if (mediaRootFiles != null && mediaRootFiles.length != 0) {
                        for (File file : mediaRootFiles) {
                            int fileType;
                            int type;

                            // Only three fixed subfolder names are read, each mapped to its own
                            // fileType and type pair. Any other name is skipped.
                            if ("Trail Hunter_Photo".equals(file.getName())) {
                                fileType = 0;
                                type = 0;
                            } else if ("Trail Hunter_Video".equals(file.getName())) {
                                fileType = 1;
                                type = 0;
                            } else if ("Trail Hunter_Cut".equals(file.getName())) {
                                fileType = 3;
                                type = 1;
                            } else {
                                continue;
                            }

                            File[] mediaFiles = file.listFiles();

                            if (mediaFiles == null || mediaFiles.length == 0) {
                                continue;
                            }

                            for (File mediaFile : mediaFiles) {
                                // Hidden entries and names containing the fixed marker are
                                // excluded.
                                if (mediaFile.getName().contains("hwbk") || mediaFile.getName().startsWith(".")) {
                                    continue;
                                }

                                FileBusinessEntity data = new FileBusinessEntity(type, 1);
                                data.setFileType(fileType);
                                data.setName(mediaFile.getName());
                                data.setFPath(mediaFile.getAbsolutePath());
                                data.setSize(String.valueOf(mediaFile.length()));
                                data.setTime(FileUtil.formatTime(mediaFile.lastModified()));
                                // The date comes from the already formatted modification time, so
                                // the two fields always agree.
                                data.setDate(FileUtil.formatDate(data.getTime()));
                                // For these local entities, the url field carries the file path.
                                data.setUrl(mediaFile.getPath());
                                dataList.add(data);
                            }
                        }
                    }

                    return dataList;
                })
                .compose(RxHelper.schedulersIO2Main())
                .as(converter)
                .subscribe(observer);
    }

    /**
     * Builds entities with constructor arguments 2 and 1 and the given fileType. Returns null, not
     * an empty list, when the input is null or empty. Records with size 0 or less are logged and
     * dropped.
     */
    public List<FileBusinessEntity> switchFileBusinessEntities(List<LinkFile> dataList, int fileType) {
        if(dataList == null || dataList.isEmpty()) {
            return null;
        }

        List<FileBusinessEntity> businessList = new ArrayList<>();

        for(LinkFile source : dataList) {
            long size = source.getSize();
            String name = source.getName();

            if(size <= 0) {
                Logger.w("file %s size is 0 kb", name);

                continue;
            }

            FileBusinessEntity entity = new FileBusinessEntity(2, 1);

            entity.setName(name);
            entity.setFPath(source.getDownloadUrl());
            entity.setUrl(source.getShowUrl());
            entity.setThumbUrl(source.getThumbUrl());
            entity.setSize(String.valueOf(source.getSize()));
            entity.setTime(DateUtil.formatTime(source.getTimestamp(), "yyyy/MM/dd HH:mm:ss"));
            entity.setFileType(fileType);
            entity.setExtra(source.getExtra());

            // The date is derived from the formatted timestamp. If that throws, it is parsed from
            // the file name instead.
            try {
                entity.setDate(FileUtil.formatDate(DateUtil.formatTime(source.getTimestamp(), "yyyy/MM/dd HH:mm:ss")));
            } catch (Exception e) {
                entity.setDate(FileUtil.parseDateFromFileName(source.getName()));
            }

            businessList.add(entity);
        }

        return businessList;
    }

}
