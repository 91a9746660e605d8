/*
 * Process-wide holder of two LiveData channels, one for FileMessage and one for UpdateInfo,
 * created eagerly so getInstance needs no locking. The send methods use postValue, so they can be
 * called from any thread. Observers receive values on the main thread, and a value posted before
 * the previous one is delivered replaces it.
 */
package com.pelveren.lercenker.main.livedata;

import androidx.lifecycle.MutableLiveData;

import com.pelveren.lercenker.common.entity.FileMessage;
import com.pelveren.lercenker.common.entity.UpdateInfo;

public class FileMessageLiveData {

    private static volatile FileMessageLiveData mInstance = new FileMessageLiveData();

    public static FileMessageLiveData getInstance() {
        return mInstance;
    }

    private FileMessageLiveData() {
    }

    private final MutableLiveData<FileMessage> fileMessageLiveData = new MutableLiveData<>();

    private final MutableLiveData<UpdateInfo> updateInfoLiveData = new MutableLiveData<>();

    public MutableLiveData<FileMessage> get() {
        return fileMessageLiveData;
    }

    public MutableLiveData<UpdateInfo> getUpdateLiveData() {
        return updateInfoLiveData;
    }

    public void sendMessage(FileMessage fileMessage) {
        fileMessageLiveData.postValue(fileMessage);
    }

    public void sendUpdateMessage(UpdateInfo updateInfo) {
        updateInfoLiveData.postValue(updateInfo);
    }
}
