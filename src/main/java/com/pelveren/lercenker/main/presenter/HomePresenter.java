/*
 * Runs the home screen's start-up work: it asks for storage permission, builds the text pieces of
 * the policy confirmation dialog, and reacts to update notices. The
 * "first_apply_storage_permission" preference links these steps. requestPermission sets it to
 * false on success and to true on refusal, and observeUpdateState drops every update while it
 * reads true. That read defaults to true, so no update dialog appears until a grant has been
 * recorded. Outcomes reach the view as plain strings through PermissionResult, and as a flag
 * through showUpdateDialog.
 */
package com.pelveren.lercenker.main.presenter;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import com.pelveren.android.common.mvp.AbsPresenter;
import com.pelveren.lercenker.R;
import com.pelveren.lercenker.common.dialog.PolicyDialog;
import com.pelveren.lercenker.common.entity.MessageContent;
import com.pelveren.lercenker.common.entity.UpdateInfo;
import com.pelveren.lercenker.common.util.PermissionUtil;
import com.pelveren.lercenker.common.util.SPUtil;
import com.pelveren.lercenker.common.util.StringUtil;
import com.pelveren.lercenker.main.contract.Home;
import com.pelveren.lercenker.main.livedata.FileMessageLiveData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.permissionx.guolindev.PermissionX;

public class HomePresenter extends AbsPresenter<Home.View> implements Home.Presenter {
    public HomePresenter(Home.View view) {
        super(view);
    }

    public void requestPermission(FragmentActivity activity) {
        // Neither the explain-reason callback nor the forward-to-settings callback uses scope to
        // ask again. Each only marks the permission as refused and reports a failure string to the
        // view.
        PermissionX.init(activity).permissions(PermissionUtil.getStoragePermissions()).onExplainRequestReason((scope, deniedList) -> {
            SPUtil.getInstance().putBoolean("first_apply_storage_permission", true);
            getView().PermissionResult("permission fail");
        }).onForwardToSettings((scope, deniedList) -> {
            SPUtil.getInstance().putBoolean("first_apply_storage_permission", true);
            getView().PermissionResult("permanently refuse");
        }).request((allGranted, grantedList, deniedList) -> {
            if (allGranted) {
                SPUtil.getInstance().putBoolean("first_apply_storage_permission", false);
                getView().PermissionResult("permission success");
            } else {
                // On Android 14 and later, partial media access (READ_MEDIA_VISUAL_USER_SELECTED)
                // counts as success even when not every requested permission was granted. On older
                // versions, or without that grant, this branch tells the view nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    if (PermissionX.isGranted(activity, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)) {
                        SPUtil.getInstance().putBoolean("first_apply_storage_permission", false);
                        getView().PermissionResult("permission success");
                    }
                }
            }
        });
    }

    /**
     * A LinkedHashMap keeps the pieces in insertion order, and each value picks whether a piece is
     * clickable. For example, the five entries give plain, clickable, plain "、", clickable, plain.
     * If two resource strings are equal, the later put overwrites the earlier value but keeps its
     * first position, so the list comes out shorter.
     */
    public List<MessageContent> initContent(@NonNull Context context) {
        List<MessageContent> contentList = new ArrayList<>();
        Map<String, Boolean> map = new LinkedHashMap<>();
        map.put(context.getString(R.string.home_confirm_dialog_message_one), false);
        map.put(context.getString(R.string.home_confirm_dialog_message_two), true);
        map.put("、", false);
        map.put(context.getString(R.string.home_confirm_dialog_message_three), true);
        map.put(context.getString(R.string.home_confirm_dialog_message_four), false);
        for (Map.Entry<String, Boolean> entry : map.entrySet()) {
            MessageContent content = entry.getValue()
                    ? new MessageContent(entry.getKey(), new PolicyDialog.CusClickableSpan(entry.getKey()))
                    : new MessageContent(entry.getKey(), null);
            contentList.add(content);
        }
        return contentList;
    }

    /**
     * The current process's own pid is skipped so that the loop survives to reach System.exit(0).
     * Every other process returned by getRunningAppProcesses is killed first.
     */
    public void killAppProcess(@NonNull Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (info.pid != android.os.Process.myPid()) {
                android.os.Process.killProcess(info.pid);
            }
        }
        System.exit(0);
    }

    public void observeUpdateState(LifecycleOwner owner) {
        FileMessageLiveData.getInstance().getUpdateLiveData().observe(owner, new Observer<UpdateInfo>() {
            @Override
            public void onChanged(UpdateInfo updateInfo) {
                if (updateInfo == null || updateInfo.getData() == null) {
                    return;
                }
                // The permission flag defaults to true here. Updates are therefore ignored until
                // requestPermission has stored false.
                if (SPUtil.getInstance().getBoolean("first_apply_storage_permission", true)) {
                    return;
                }
                // This is set for every non-null update that gets past the permission check,
                // whichever value the dialog is then shown with.
                SPUtil.getInstance().putBoolean("has_new_version", true);
                // The cached version defaults to "1.1.8" when none has been stored yet. When
                // compareVersion returns true, the incoming version name and its three detail
                // texts replace the cached ones, so the next arrival of the same info compares
                // against the value stored here.
                String cacheVersion = SPUtil.getInstance().getString("new_version_number", "1.1.8");
                if (StringUtil.compareVersion(updateInfo.getData().getVersionName(), cacheVersion)) {
                    SPUtil.getInstance().putString("new_version_number", updateInfo.getData().getVersionName());
                    SPUtil.getInstance().putString("detail_ZHTW", updateInfo.getData().getDetailZHTW());
                    SPUtil.getInstance().putString("detail_ZH", updateInfo.getData().getDetailZH());
                    SPUtil.getInstance().putString("detail_EN", updateInfo.getData().getDetailEN());
                    getView().showUpdateDialog(true);
                } else {
                    getView().showUpdateDialog(false);
                }
            }
        });
    }

    /**
     * removeObservers drops every observer this owner has on the shared update LiveData, not only
     * the one added by observeUpdateState.
     */
    public void removeUpdateStateObsever(LifecycleOwner owner) {
        FileMessageLiveData.getInstance().getUpdateLiveData().removeObservers(owner);
    }
}
