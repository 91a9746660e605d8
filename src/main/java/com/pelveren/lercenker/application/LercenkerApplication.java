/*
 * Sets up process-wide services when the app process starts: logcat logging, error-only disk
 * logging, a crash handler, an RxJava error sink, toast styling, preferences and several SDKs. A
 * stored privacy-policy flag decides whether the analytics SDK, the ADSECore protocol init and the
 * WebView setup run; the other SDK inits run either way. The class also observes the whole process
 * through ProcessLifecycleOwner and, on resume and stop, sends a local broadcast carrying the new
 * foreground state. Separately, each activity's create, start and stop reapply the chosen app
 * language.
 */
package com.pelveren.lercenker.application;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelveren.android.base.logger.AndroidLogAdapter;
import com.pelveren.android.base.logger.DiskLogAdapter;
import com.pelveren.android.base.logger.Logger;
import com.pelveren.android.corebase.download.XDownload;
import com.pelveren.lercenker.common.util.MultiLanguageUtil;
import com.pelveren.lercenker.common.util.SPUtil;
import com.pelveren.lercenker.common.util.WebViewUtil;
import com.pelveren.open.android.assistlink.AssistLink;
import com.pelveren.open.android.core.ADSECore;
import com.pelveren.open.android.sr.Creator;
import com.pelveren.open.link.Link;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import io.reactivex.plugins.RxJavaPlugins;

import com.hjq.toast.ToastUtils;
import com.hjq.toast.style.WhiteToastStyle;
import unnamed.LogFolder;

public class LercenkerApplication extends Application implements DefaultLifecycleObserver {

    /**
     * Action of the local broadcast sent when the process as a whole comes to or leaves the
     * foreground; receivers must register through LocalBroadcastManager to get it.
     */
    public static final String ACTION_APP_LIFECYCLE_CHANGED = "application_lifecycle_changed";
    /**
     * Boolean extra: true is sent from onResume, false from onStop.
     */
    public static final String EXTRA_APP_STATE = "extra_app_state";

    /**
     * Registered in onCreate, so it sees every activity the process opens; only create, start and
     * stop reapply the language, and the other callbacks do nothing.
     */
    private final Application.ActivityLifecycleCallbacks activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
            MultiLanguageUtil.getInstance().setAppLanguage(activity);
        }

        @Override
        public void onActivityStarted(@NonNull Activity activity) {
            MultiLanguageUtil.getInstance().setAppLanguage(activity);
        }

        @Override
        public void onActivityResumed(@NonNull Activity activity) {

        }

        @Override
        public void onActivityPaused(@NonNull Activity activity) {

        }

        @Override
        public void onActivityStopped(@NonNull Activity activity) {
            MultiLanguageUtil.getInstance().setAppLanguage(activity);
        }

        @Override
        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {

        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // The logcat adapter accepts every priority.
        Logger.addLogAdapter(AndroidLogAdapter.newBuilder()
                .tag("TrailHunter")
                .loggable((priority, tag) -> true)
                .build()
        );
        // Only ERROR and above are written to disk, in the folder returned by LogFolder.getPath.
        Logger.addLogAdapter(DiskLogAdapter.newBuilder()
                .tag("TrailHunter")
                .loggable((priority, tag) -> priority >= Log.ERROR)
                .logFolderPath(LogFolder.getPath(this))
                .build()
        );
        // Installed after both log adapters, because the crash handler reports its own failures
        // through Logger and writes into the same LogFolder path.
        LercenkerUncaughtExceptionHandler.getInstance().init(this);

        // RxJava sends errors it cannot deliver to the thread's uncaught-exception handler when no
        // error handler is set; here they are only logged, so they do not reach the crash handler.
        RxJavaPlugins.setErrorHandler(throwable -> Logger.e(throwable, "Catch rxjava unhandled exception"));
        // ProcessLifecycleOwner drives the onStart/onResume/onPause/onStop methods below for the
        // app as a whole, not per activity.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
        // Must run before setStyle and setGravity, which configure the toaster it sets up.
        ToastUtils.init(this);

        ToastUtils.setStyle(new WhiteToastStyle());
        ToastUtils.setGravity(Gravity.BOTTOM, 0, 200);

        // SPUtil has to be initialized before the flag can be read on the next line.
        SPUtil.getInstance().init(this);
        // Defaults to false, so on a first launch nothing that waits for consent is started.
        boolean isPrivacyPolicyApprove = SPUtil.getInstance().getBoolean("privacy_policy_status", false);


        //友盟SDK预集成方法
        UMConfigure.preInit(this,null,null);
        // preInit above runs without consent; the full init and page collection start only after
        // approval.
        if (isPrivacyPolicyApprove){
            //友盟SDK初始化
            UMConfigure.init(getApplicationContext(), UMConfigure.DEVICE_TYPE_PHONE, null);
            UMConfigure.setLogEnabled(false);
            //页面采集使用自动模式
            MobclickAgent.setCatchUncaughtExceptions(true);
            MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
        }

        if (isPrivacyPolicyApprove) {
            ADSECore.initializeOnUserProtocolAgreed();
        }
        AssistLink.init(this);
        Link.getInstance().init(this);
        XDownload.getInstance().init(this, 15, 3, "");
        Creator.init(this);

        if (isPrivacyPolicyApprove) {
            WebViewUtil.initWebView(this);
        }
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        Logger.i("on application pause");

    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        Logger.i("on application resume");

        // true marks that the process has come to the foreground.
        final Intent intent = new Intent(ACTION_APP_LIFECYCLE_CHANGED);
        intent.putExtra(EXTRA_APP_STATE, true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        Logger.i("on application start");

    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        Logger.i("on application stop");

        // false marks that no activity of the process is started any more.
        final Intent intent = new Intent(ACTION_APP_LIFECYCLE_CHANGED);
        intent.putExtra(EXTRA_APP_STATE, false);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
