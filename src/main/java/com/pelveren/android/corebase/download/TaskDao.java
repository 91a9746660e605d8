/*
 * Room DAO over download_task: Task saves and deletes rows by target, and findTasks looks up
 * earlier records by url and target.
 */
package com.pelveren.android.corebase.download;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

/**
 * Reads and writes the download records.
 */
@Dao
public interface TaskDao {

    /**
     * Returns an empty list when nothing matches; since target is the primary key, the list holds
     * at most one row.
     */
    @Query("SELECT * FROM download_task WHERE url = :url AND target = :target")
    List<TaskEntity> findTasks(String url, String target);

    /**
     * Writes the record, replacing the one of the same target.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void save(TaskEntity task);

    @Query("DELETE FROM download_task WHERE target = :target")
    void delete(String target);
}
