/*
 * Builds the intent that starts VideoPlaybackActivity for one file and its list position, and
 * turns that activity's result into a MediaResult. Used through the activity result API.
 */
package com.pelveren.lercenker.main.contract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelveren.lercenker.common.entity.MediaResult;
import com.pelveren.lercenker.common.entity.VideoPlaybackInput;
import com.pelveren.lercenker.main.view.VideoPlaybackActivity;

/**
 * Opens the video player for one file of a file page and reads what happened to it.
 */
public class VideoPlaybackResultContract extends ActivityResultContract<VideoPlaybackInput, MediaResult> {

    @NonNull
    @Override
    public Intent createIntent(@NonNull Context context, VideoPlaybackInput input) {
        Intent intent = new Intent(context, VideoPlaybackActivity.class);
        // These extra keys must match the ones VideoPlaybackActivity reads.
        intent.putExtra("current_position", input.getPosition());
        intent.putExtra("file_info", input.getFileDetail());
        return intent;
    }

    @Override
    public MediaResult parseResult(int resultCode, @Nullable Intent intent) {
        // Null when the player was left without RESULT_OK or returned no intent, so callers must
        // handle null.
        return resultCode == Activity.RESULT_OK && intent != null ? MediaResult.from(intent) : null;
    }
}
