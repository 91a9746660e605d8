/*
 * Checks how FileUtil.getLocalFileUri maps a file entity to a path on the phone. A camera file
 * goes to its type's media folder, named by its shot time in digits, an underscore and the
 * camera's name. A file already on the phone keeps its name in its own folder.
 */
package com.pelveren.lercenker.common.util;

import static org.junit.Assert.assertEquals;

import com.pelveren.lercenker.common.constant.FileConstant;
import com.pelveren.lercenker.common.entity.FileBusinessEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {

    /**
     * Every entity gets the same time, so each expected name below begins with it without
     * separators: 2024/01/02 03:04:05 becomes 20240102030405.
     */
    private static FileBusinessEntity entity(int dataSource, int fileType, String name) {
        FileBusinessEntity entity = new FileBusinessEntity(dataSource, FileBusinessEntity.DisplayType.DATA);
        entity.setFileType(fileType);
        entity.setName(name);
        entity.setTime("2024/01/02 03:04:05");
        return entity;
    }

    @Test
    public void cameraFileIsStoredInItsMediaFolderUnderItsShotTime() {
        FileBusinessEntity video = entity(FileBusinessEntity.DataSource.DEVICE, FileBusinessEntity.FileType.VIDEO, "MOVI0001.MP4");
        assertEquals(FileConstant.VIDEO_MEDIA_DIR_PATH + "/20240102030405_MOVI0001.MP4", FileUtil.getLocalFileUri(video));

        // Event files go by their name: a photo to the photo folder.
        FileBusinessEntity eventPhoto = entity(FileBusinessEntity.DataSource.DEVICE, FileBusinessEntity.FileType.EFILE, "EVT0001.JPG");
        assertEquals(FileConstant.PHOTO_MEDIA_DIR_PATH + "/20240102030405_EVT0001.JPG", FileUtil.getLocalFileUri(eventPhoto));

        // A file already on the phone keeps its own name.
        FileBusinessEntity cut = entity(FileBusinessEntity.DataSource.LOCAL_PROCESSED, FileBusinessEntity.FileType.CUT, "2024_0102_030405.mp4");
        assertEquals(FileConstant.CUT_MEDIA_DIR_PATH + "/2024_0102_030405.mp4", FileUtil.getLocalFileUri(cut));
    }
}
