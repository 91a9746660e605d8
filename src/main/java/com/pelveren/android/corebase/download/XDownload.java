/*
 * Singleton entry point for downloads. init builds the shared HTTP client and the Room task
 * database. buildTask looks up a stored record for the same url and target and decides whether to
 * skip, resume or start fresh. init must run before buildTask, because buildTask reads taskDb and
 * http directly and both stay null until then. Every Task built shares that client, database and
 * temp suffix.
 */
package com.pelveren.android.corebase.download;

import android.content.Context;
import android.text.TextUtils;

import androidx.room.Room;

import com.pelveren.android.base.net.XHttp;

import java.io.File;
import java.util.List;

/**
 * 下载对外接口
 * <p>
 * 通过{@link XDownload#getInstance()}获取实例对象,使用前调用{@link #init(Context, int, int, String)}方法进行初始化
 * 使用{@link #buildTask(String, String, String, TaskListener)}构建新的任务.
 * </p>
 */
public class XDownload {

    private XHttp http;
    private TaskDB taskDb;
    private static XDownload instance;
    /**
     * Passed to every Task built, and stays empty until init replaces it.
     */
    private String tmpSuffix = "";

    private XDownload() {
    }

    /**
     * 获取实例对象
     *
     * @return {@link XDownload}
     */
    public static XDownload getInstance() {
        // The second null check inside the lock stops two threads that both passed the first check
        // from each creating an instance.
        if (instance == null) {
            synchronized (XDownload.class) {
                if (instance == null) {
                    instance = new XDownload();
                }
            }
        }
        return instance;
    }

    /**
     * 构建新的下载任务
     *
     * @param tag         Tag
     * @param url         下载地址
     * @param target      本地保存目录
     * @param taskListener {@link TaskListener}回调
     * @return 构建成功返回{@link Task} 否则返回null
     */
    public Task buildTask(String tag, String url, String target, TaskListener taskListener) {
        // An empty oldTag means the caller's tag is used. A non-empty one keeps the stored task's
        // tag for a resumed download.
        String oldTag = "";
        String newTag = tag;
        long downloadedSize = 0;
        long totalSize = 0;
        File file;
        File tmpFile;

        // Only the first matching record is considered.
        List<TaskEntity> taskList = taskDb.taskDao().findTasks(url, target);

        if (!taskList.isEmpty()) {
            TaskEntity task = taskList.get(0);
            file = new File(task.getFilePath());
            // The temp path is filePath and fileName joined with no separator added.
            tmpFile = new File(task.getFilePath() + task.getFileName());

            // The record says the download is complete, so it is skipped (null) only if the file
            // also has the full length. For example, with a total of 1000, a 1000-byte file
            // returns null, while a 600-byte file restarts from zero.
            if (task.getDownloadedSize() == task.getTotalSize()) {
                if (file.exists() && (file.length() == task.getTotalSize())) {
                    return null;
                } else {
                    oldTag = "";
                }

            } else if (file.exists() && (file.length() == task.getDownloadedSize())) {
                oldTag = task.getTag();
                downloadedSize = task.getDownloadedSize();
                totalSize = task.getTotalSize();

            } else if (tmpFile.exists() && (tmpFile.length() == task.getDownloadedSize())) {
                oldTag = task.getTag();
                downloadedSize = task.getDownloadedSize();
                totalSize = task.getTotalSize();
            } else {
                oldTag = "";
            }
        }

        return new Task.Builder(http, taskDb)
                .tag(TextUtils.isEmpty(oldTag)? newTag: oldTag)
                .url(url)
                .target(target)
                .downloadedSize(downloadedSize)
                .totalSize(totalSize)
                .tmpSuffix(tmpSuffix)
                .resumable(false)
                .listener(taskListener)
                .build();
    }

    private static boolean isValid(int day, String TAG) {
        return true;
    }

    /**
     * 下载库的初始化
     *
     * @param ctx                  {@link Application} {@link Activity} {@link Service}的上下文
     * @param connectTimeout       下载超时时间
     * @param maxDownloadNum       控制同时下载的最大数
     * @param tmpSuffix            临时下载文件后缀
     */
    public void init(Context ctx, int connectTimeout, int maxDownloadNum, String tmpSuffix) {
        // maxRequests on the shared client caps how many downloads run at once.
        this.http = XHttp.newBuilder()
                .connectTimeout(connectTimeout)
                .maxRequests(maxDownloadNum)
                .build();

        // buildTask queries this database synchronously on the caller's thread, which is why
        // main-thread queries are allowed.
        taskDb = Room.databaseBuilder(ctx, TaskDB.class, "download_task.db")
                .allowMainThreadQueries() // 允许在主线程进行数据库操作
                .build();

        this.tmpSuffix = tmpSuffix;
    }

}
