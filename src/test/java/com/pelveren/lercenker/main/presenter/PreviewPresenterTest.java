package com.pelveren.lercenker.main.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelveren.lercenker.base.BaseMVPActivity;
import com.pelveren.lercenker.common.entity.WorkMode;
import com.pelveren.lercenker.common.util.LinkSDKUtil;
import com.pelveren.lercenker.common.util.SPUtil;
import com.pelveren.lercenker.common.util.WorkModeUtil;
import com.pelveren.lercenker.main.contract.Preview;
import com.pelveren.lercenker.model.RxLinkSDK;
import com.pelveren.open.link.Link;
import com.pelveren.open.link.LinkResult;
import com.pelveren.standin.camera.StandInCamera;

import io.reactivex.Observable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * PreviewPresenter on the stand-in camera, behind a bare preview screen that opens the way
 * PreviewActivity does (the target mode from the intent) and records what the presenter tells it.
 */
@RunWith(RobolectricTestRunner.class)
public class PreviewPresenterTest {

    /**
     * Kept so tearDown can run the activity's lifecycle down; it stays null if a test fails before
     * open().
     */
    private ActivityController<PreviewView> controller;

    @Before
    public void setUp() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Shared preferences are initialised before anything else because the presenter and link
        // code may read them.
        SPUtil.getInstance().init(app);
        // Resets the singleton camera so state from an earlier test, such as its mode or
        // connection, does not carry over.
        StandInCamera.getInstance().reset();
        Link.getInstance().init(app);
        RxLinkSDK.configNetChannel();
        // Each ok() blocks until the call emits and asserts that it carried no error, so a failed
        // connect stops setUp before timeSync is sent.
        ok(RxLinkSDK.connect());
        ok(RxLinkSDK.timeSync());
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Pause, stop, destroy in the order the system uses, so the presenter sees a normal
            // teardown.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void liveStreamUrlFollowsTheModeOrItsParent() throws InterruptedException {
        // Takes the first URL the camera reports and cuts its trailing digits, so a URL ending in
        // "/3" becomes one ending in "/" and the expected URLs can be built by appending "0" or
        // "1".
        String base = ok(RxLinkSDK.getStreamUrl()).get(0).getUrl().replaceAll("/\\d+$", "/");
        PreviewView view = open(2001);
        // Opening must already have produced exactly one reload, at index 0.
        assertEquals(Arrays.asList(base + "0"), view.streamUrls);

        // Each change() waits for one more entry, so each of these three calls must cause a reload
        // with a non-empty URL or the test times out.
        change(view, WorkModeUtil.getWorkMode(1015));
        change(view, WorkModeUtil.RECORDING_MODE);
        change(view, WorkModeUtil.PHOTO_MODE);

        // Entries in order: opening gives 0, mode 1015 gives 1, recording gives 1 again, and photo
        // gives 0. The repeated 1 shows that a reload is reported even when the URL does not
        // change.
        assertEquals(Arrays.asList(base + "0", base + "1", base + "1", base + "0"), view.streamUrls);
    }

    private PreviewView open(int targetMode) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreviewView.class)
                .putExtra("extra_target_work_mode", targetMode);
        // setup() runs create, start and resume, which is when onCreate marks the target mode and
        // the presenter starts loading.
        controller = Robolectric.buildActivity(PreviewView.class, intent).setup();
        PreviewView view = controller.get();
        // The presenter works off the main thread, so the view is only ready once it has switched
        // loading off.
        waitFor(() -> !view.loading);
        return view;
    }

    private static void change(PreviewView view, WorkMode mode) throws InterruptedException {
        // The count is captured before the call so the wait needs a new entry rather than the one
        // already recorded.
        int reloads = view.streamUrls.size();
        view.presenter().changeWorkMode(mode, true);
        waitFor(() -> view.streamUrls.size() > reloads && !view.loading);
    }

    private static <T> T ok(Observable<LinkResult<T>> call) throws InterruptedException {
        List<LinkResult<T>> result = new ArrayList<>();
        // Results are collected into a list because the emission may arrive on another thread or a
        // later looper pass.
        call.subscribe(result::add);
        waitFor(() -> !result.isEmpty());
        // Only the first emission is checked; the result's own text becomes the failure message.
        assertFalse(String.valueOf(result.get(0)), LinkSDKUtil.hasError(result.get(0)));
        return result.get(0).getData();
    }

    /** Runs the main looper until the condition holds, as the presenter's results land there. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives each wait 10 seconds; past that the assertion below fails with "timed out".
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Runs tasks posted to the main looper, where the presenter's callbacks are delivered.
            shadowOf(Looper.getMainLooper()).idle();
            // Yields briefly so background threads can make progress between looper passes.
            Thread.sleep(5);
        }
    }

    /** A bare preview screen: opens in the intent's mode and records the stream URLs it plays. */
    public static class PreviewView extends BaseMVPActivity<Preview.View, PreviewPresenter> implements Preview.View {

        /**
         * Appended in call order, so its size counts the reloads seen so far.
         */
        final List<String> streamUrls = new ArrayList<>();
        /**
         * Mirrors the last toggleLoadingViewState call; it starts false.
         */
        boolean loading;

        @Override
        protected void onCreate(@Nullable Bundle savedInstanceState) {
            // The theme is set before super.onCreate because AppCompat activities need an
            // AppCompat theme at that point.
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
            super.onCreate(savedInstanceState);
            // Falls back to mode 1 when the intent has no target-mode extra.
            mPresenter.markCurrentWorkMode(getIntent().getIntExtra("extra_target_work_mode", 1));
        }

        @NonNull
        @Override
        protected PreviewPresenter createPresenter() {
            return new PreviewPresenter(this);
        }

        PreviewPresenter presenter() {
            return mPresenter;
        }

        /** As PreviewActivity, an empty URL plays nothing. */
        @Override
        public void onLiveStreamNeedReload(String liveStreamUrl) {
            if (!TextUtils.isEmpty(liveStreamUrl)) {
                streamUrls.add(liveStreamUrl);
            }
        }

        @Override
        public void toggleLoadingViewState(boolean isShow) {
            loading = isShow;
        }

        /**
         * This and the remaining callbacks are no-ops; the test observes only stream URLs and the
         * loading flag.
         */
        @Override
        public void goMediaFilePage() {
        }

        @Override
        public void showToast(int strId) {
        }

        @Override
        public void onWorkModeListInitialized(List<WorkMode> workModeList) {
        }

        @Override
        public void onWorkModeChanged(WorkMode workMode) {
        }

        @Override
        public void onVideoRecStateChanged(boolean needStartRecordTimer, boolean needStopRecordTimer) {
        }

        @Override
        public void onRecTimeChanged(int recTime) {
        }

        @Override
        public void onBatteryStateChanged(int batteryState) {
        }

        @Override
        public void onResolutionValueChanged(String resolutionValue) {
        }

        @Override
        public void onIRLedStateChanged(int irLedState) {
        }

        @Override
        public void onMicStateChanged(int micState) {
        }

        @Override
        public void onPIPStyleStateChanged(int pipStyleState) {
        }

        @Override
        public void onTimerPhotoStateChanged(boolean needStartPhotoTimer) {
        }

        @Override
        public void onDeviceErrorState(int modId, int errorState) {
        }

        @Override
        public void onDeviceDisconnected() {
        }

        @Override
        public void onStorageStateChanged(int storageState) {
        }
    }
}
