/*
 * Room database holding the single download_task table of TaskEntity rows; Task saves and deletes
 * its records through taskDao.
 */
package com.pelveren.android.corebase.download;

import androidx.room.Database;
import androidx.room.RoomDatabase;

/**
 * The database of download records ({@code download_task.db}).
 */
@Database(entities = TaskEntity.class, version = 1, exportSchema = false)
public abstract class TaskDB extends RoomDatabase {

    public abstract TaskDao taskDao();
}
