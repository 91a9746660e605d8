/*
 * Starts the app's Application class under Robolectric in two ways: as installed, with the privacy
 * policy not yet accepted, and through AgreedApplication, which stores acceptance before onCreate
 * runs. It then checks what onCreate sets up in each case: analytics only after consent, the app's
 * crash handler, RxJava error handling that writes to LogFolder, and toast placement.
 */
package com.pelveren.lercenker.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;

import androidx.test.core.app.ApplicationProvider;

import com.hjq.toast.ToastUtils;
import com.pelveren.lercenker.common.util.SPUtil;
import com.umeng.commonsdk.UMConfigure;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import io.reactivex.plugins.RxJavaPlugins;
import unnamed.LogFolder;

@RunWith(RobolectricTestRunner.class)
public class LercenkerApplicationTest {

    /** A second start of the app, after the user accepted the privacy policy on the first. */
    public static class AgreedApplication extends LercenkerApplication {
        @Override
        public void onCreate() {
            // SPUtil is set up before the write, and the flag is written before super.onCreate so
            // the parent reads it as accepted.
            SPUtil.getInstance().init(this);
            SPUtil.getInstance().putBoolean("privacy_policy_status", true);
            super.onCreate();
        }
    }

    @After
    public void restoreHandler() {
        // The app's crash handler ends the process; the test JVM keeps its own.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @Test
    public void startWithoutConsent() throws Exception {
        // Robolectric creates the Application named in the manifest, so the context is the app's
        // own class.
        LercenkerApplication app = ApplicationProvider.getApplicationContext();

        // Without consent the analytics library is not initialised.
        assertFalse(UMConfigure.getInitStatus());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof LercenkerUncaughtExceptionHandler);
        // A late RxJava error is only logged, and errors reach the log folder.
        RxJavaPlugins.onError(new IllegalStateException("late error"));
        File[] logs = new File(LogFolder.getPath(app)).listFiles();
        // The error leaves a single log file in the folder.
        assertEquals(1, logs.length);
        String log = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
        // The line carries the error level and tag followed by the message.
        assertTrue(log.contains("E/TrailHunter: Catch rxjava unhandled exception"));
        assertTrue(log.contains("late error"));
        // Toasts come up at the bottom, 200 px above it.
        ToastUtils.show("hello");
        assertEquals(Gravity.BOTTOM, ShadowToast.getLatestToast().getGravity());
        assertEquals(200, ShadowToast.getLatestToast().getYOffset());
    }

    @Test
    @Config(application = AgreedApplication.class)
    public void startAfterConsentInitialisesAnalytics() {
        // The configured subclass is still a LercenkerApplication.
        assertTrue(ApplicationProvider.getApplicationContext() instanceof LercenkerApplication);

        assertTrue(UMConfigure.getInitStatus());
    }
}
