/*
 * Checks that SettingPresenter reports the size of the app's cache directory and reports it again
 * after clearing it. The presenter is built with a callback that appends each reported size string
 * to a list, and it observes a real activity's lifecycle. IO-scheduled work is made synchronous.
 * The tests then idle the main looper before reading the list.
 */
package com.pelveren.lercenker.main.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelveren.lercenker.base.TestMVPActivity;
import com.pelveren.lercenker.common.util.SPUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

@RunWith(RobolectricTestRunner.class)
public class SettingPresenterTest {

    private TestMVPActivity activity;
    /**
     * Receives every size string the presenter reports, in order, so the test can check how many
     * reports were made as well as their values.
     */
    private final List<String> shownSizes = new ArrayList<>();
    private SettingPresenter presenter;

    @Before
    public void setUp() {
        // Work scheduled on Schedulers.io() runs on the calling thread, so the size calculation
        // and the deletion finish inside the presenter call.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        activity = Robolectric.buildActivity(TestMVPActivity.class).setup().get();
        SPUtil.getInstance().init(activity);
        // As the settings page does: the presenter follows its host's lifecycle.
        presenter = new SettingPresenter(shownSizes::add);
        activity.getLifecycle().addObserver(presenter);
    }

    @After
    public void tearDown() {
        // Restores the default schedulers so the trampoline does not leak into other tests.
        RxJavaPlugins.reset();
    }

    @Test
    public void reportsTheCacheSizeAndNothingAfterClearing() throws Exception {
        File cached = new File(activity.getCacheDir(), "thumbs/a.jpg");
        // mkdirs returns false if the directory already exists, so the test fails on a leftover
        // cache from a previous run.
        assertTrue(cached.getParentFile().mkdirs());
        try (FileOutputStream out = new FileOutputStream(cached)) {
            // 3 × 1024 = 3072 bytes, which the presenter formats as "3.0K".
            out.write(new byte[3 * 1024]);
        }

        presenter.setCacheSize(activity);
        // Delivers whatever the presenter posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("3.0K"), shownSizes);

        presenter.clearAllCache(activity);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(cached.exists());
        // Clearing produces exactly one more report, "0B", after the file has been deleted.
        assertEquals(List.of("3.0K", "0B"), shownSizes);
    }
}
