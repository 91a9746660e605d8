/*
 * Treats the app as a process: its launch from the launcher icon, the exit on a second Back, the
 * crash file written on an uncaught exception, and the camera heartbeat that follows the app's
 * lifecycle. ExitStopped is installed as the security manager where the app calls System.exit. It
 * records the status and throws instead of ending the JVM. restore removes it, puts back the JVM's
 * uncaught handler and closes the screens, so later tests run in a normal JVM.
 */
package com.pelveren.lercenker.main.view;

import static com.pelveren.lercenker.main.view.ShellScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.RadioButton;

import com.pelveren.lercenker.R;
import com.pelveren.lercenker.application.LercenkerApplication;
import com.pelveren.standin.camera.StandInCamera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.concurrent.TimeUnit;

import androidx.startup.InitializationProvider;

import unnamed.LogFolder;

/**
 * The app as a process: it starts from its launcher, ends on a second Back, and leaves a crash file
 * when it crashes. Where the app ends the process (System.exit), the exit is stopped and recorded,
 * so that the test JVM lives on.
 */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("removal")
public class StartTest {

    /**
     * Taken when the test instance is built, before the app puts in its own crash handler, so
     * restore can bring it back.
     */
    private final Thread.UncaughtExceptionHandler jvmHandler = Thread.getDefaultUncaughtExceptionHandler();

    /** Stops System.exit and keeps its status; allows everything else. */
    private static final class ExitStopped extends SecurityManager {
        /**
         * Written from whatever thread calls System.exit, such as the crashing worker, and read by
         * the test thread.
         */
        volatile Integer status;

        /**
         * Allows every other check, including the removal of this manager by
         * setSecurityManager(null).
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkExit(int status) {
            this.status = status;
            // Throwing stops the exit. The SecurityException then travels up to the code that
            // called System.exit.
            throw new SecurityException("exit " + status);
        }
    }

    @After
    public void restore() {
        System.setSecurityManager(null);
        Thread.setDefaultUncaughtExceptionHandler(jvmHandler);
        closeScreens();
    }

    @Test
    public void launcherShowsTheSplashThenHomeAfterTwoSeconds() throws Exception {
        assertTrue(app() instanceof LercenkerApplication);
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertEquals(WelcomeActivity.class.getName(), launch.getComponent().getClassName());

        long launched = System.currentTimeMillis();
        ActivityController<WelcomeActivity> welcome = open(WelcomeActivity.class, launch);
        assertTrue(shows(welcome.get(), welcome.get().getString(R.string.app_name)));
        // nextStartedActivity sleeps in real time as it idles, so the splash delay shows in
        // wall-clock time, with up to 4 s allowed.
        Intent next = nextStartedActivity(4000);

        assertTrue(System.currentTimeMillis() - launched >= 2000);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // Without consent the update check does not start.
        assertNull(shadowOf(app()).getNextStartedService());
        welcome.pause().stop();
        // Once it has started Home, the splash has finished itself.
        assertTrue(welcome.get().isFinishing());
        HomeActivity home = open(HomeActivity.class, next).get();
        assertTrue(((RadioButton) home.findViewById(R.id.home_tab_file)).isChecked());
    }

    @Test
    public void secondBackWithinTwoSecondsEndsTheProcess() {
        consentAndStorageGiven();
        HomeActivity home = openHome().get();

        // The first Back only shows the exit tip. A second one within two seconds ends the
        // process.
        home.onBackPressed();
        assertEquals(home.getString(R.string.home_exit_tip), ShadowToast.getTextOfLatestToast());
        ExitStopped exit = new ExitStopped();
        System.setSecurityManager(exit);
        try {
            // System.exit(0) is stopped by ExitStopped, so the SecurityException comes out of
            // onBackPressed.
            home.onBackPressed();
            fail("the second Back did not end the process");
        } catch (SecurityException expected) {
            assertEquals(Integer.valueOf(0), exit.status);
        }
        // The app logs "kill process" as the first entry under that tag before it exits.
        assertEquals("kill process", ShadowLog.getLogsForTag("MobclickAgent").get(0).msg);
    }

    @Test
    public void aCrashLeavesItsFileInTheLogFolder() throws Exception {
        ExitStopped exit = new ExitStopped();
        System.setSecurityManager(exit);
        // An exception thrown on a fresh thread goes to the default uncaught handler the app has
        // installed.
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("camera answer lost");
        });
        worker.start();
        worker.join();
        // The manager is removed right after join, before the asserts, so a failing assert cannot
        // leave exits blocked.
        System.setSecurityManager(null);

        // The crash handler writes its file, then exits with status 1, and that exit is what was
        // stopped.
        assertEquals(Integer.valueOf(1), exit.status);
        // Exactly one file starting with "crash-", and it holds the exception's line.
        File[] crashes = new File(LogFolder.getPath(app())).listFiles((dir, name) -> name.startsWith("crash-"));
        assertEquals(1, crashes.length);
        String text = new String(Files.readAllBytes(crashes[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("java.lang.IllegalStateException: camera answer lost"));
    }

    @Test
    public void heartbeatFollowsTheAppToTheFrontAndBack() {
        StandInCamera camera = StandInCamera.getInstance();
        camera.reset();
        // What androidx.startup does in a real process: ProcessLifecycleOwner follows the app.
        Robolectric.setupContentProvider(InitializationProvider.class, app().getPackageName() + ".androidx-startup");
        ActivityController<HomeActivity> home = openHome();
        assertTrue(camera.isHeartbeatOn());

        home.pause().stop();
        // The process counts as stopped a moment after its last screen stops.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(camera.isHeartbeatOn());
    }
}
