/*
 * Builds the intent that starts PhotoBrowseActivity with a position and a file list, and turns the
 * activity's result back into a MediaResult. Used through the activity result API.
 */
package com.pelveren.lercenker.main.contract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelveren.lercenker.common.entity.MediaResult;
import com.pelveren.lercenker.common.entity.PhotoBrowseInput;
import com.pelveren.lercenker.main.view.PhotoBrowseActivity;

import java.util.ArrayList;

/**
 * Opens the photo browser on a file page's list and reads what happened to the photo shown last.
 */
public class PhotoBrowseResultContract extends ActivityResultContract<PhotoBrowseInput, MediaResult> {

    @NonNull
    @Override
    public Intent createIntent(@NonNull Context context, PhotoBrowseInput input) {
        Intent intent = new Intent(context, PhotoBrowseActivity.class);
        // These extra keys must match the ones PhotoBrowseActivity reads.
        intent.putExtra("current_position", input.getPosition());
        // An ArrayList is Serializable, so putExtra accepts it whatever list type getFileList
        // returns.
        intent.putExtra("file_list", new ArrayList<>(input.getFileList()));
        return intent;
    }

    @Override
    public MediaResult parseResult(int resultCode, @Nullable Intent intent) {
        // Null when the browser was left without RESULT_OK or returned no intent, so callers must
        // handle null.
        return resultCode == Activity.RESULT_OK && intent != null ? MediaResult.from(intent) : null;
    }
}
