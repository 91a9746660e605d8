/*
 * The view gets the permission outcome as one of four fixed strings and a request to show the
 * update dialog. The presenter requests the permission through an activity, builds the consent
 * messages and adds or removes an update observer.
 */
package com.pelveren.lercenker.main.contract;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;

import com.pelveren.lercenker.common.entity.MessageContent;

import java.util.List;

/**
 * Home screen contract: the storage permission outcome and the update notice reach the view; the
 * presenter asks for the permission, builds the consent text and watches for updates.
 */
public interface Home {
    interface View {
        /**
         * One of "permission success", "permission fail", "permanently refuse" or
         * "permission result".
         */
        void PermissionResult(String state);

        void showUpdateDialog(boolean isManuallyCheck);
    }

    interface Presenter {
        void requestPermission(FragmentActivity activity);

        List<MessageContent> initContent(Context context);

        void killAppProcess(Context context);

        void observeUpdateState(LifecycleOwner owner);

        /**
         * Takes the same kind of LifecycleOwner as observeUpdateState, so the owner used to
         * observe is the one passed to remove.
         */
        void removeUpdateStateObsever(LifecycleOwner owner);
    }
}
