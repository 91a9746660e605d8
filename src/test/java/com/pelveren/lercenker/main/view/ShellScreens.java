/*
 * Provides the static helpers the shell tests use to act on screens and read them as a person
 * would. Time comes from the paused main looper: idle moves it 20 ms, and waitFor and
 * nextStartedActivity repeat that while sleeping in real time, so the app's background threads get
 * to finish. Screens opened through open are kept in OPENED until closeScreens ends them, newest
 * first, and then clears the app-wide file LiveData. Reading helpers walk the decor view for
 * TextViews that are shown and have a visible area, and tap and search helpers build on that walk.
 */
package com.pelveren.lercenker.main.view;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pelveren.lercenker.R;
import com.pelveren.lercenker.common.constant.FileConstant;
import com.pelveren.lercenker.common.util.PermissionUtil;
import com.pelveren.lercenker.common.util.SPUtil;
import com.pelveren.lercenker.main.livedata.FileMessageLiveData;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the shell's tests and the start do on the screens as a person would, and read off them. */
final class ShellScreens {

    private ShellScreens() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Lets the main thread run what is due, frames and short animations included. */
    static void idle() {
        // Moves the paused looper clock forward 20 ms and runs every task that falls due in that
        // span, not only those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Runs the main looper until the condition holds, for work the app does on other threads. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The limit is 10 s of wall-clock time. Each round moves the looper 20 ms and sleeps 10
        // ms, so main-thread delays come due while other threads run.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            idle();
            Thread.sleep(10);
        }
    }

    /** The next activity of the app's own it starts within waitMillis; system screens are passed. */
    static Intent nextStartedActivity(long waitMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + waitMillis;
        Intent next;
        // Keeps polling while nothing has started and the time is not up. An intent with no
        // component, an implicit one for a system screen, is taken off the queue and skipped. The
        // result is null if nothing of the app's own starts in time.
        do {
            idle();
            next = shadowOf(app()).getNextStartedActivity();
            if (next == null) {
                Thread.sleep(20);
            }
        } while ((next == null && System.currentTimeMillis() < deadline) || (next != null && next.getComponent() == null));
        return next;
    }

    /** Runs the services the app started, as the system would. */
    static void runStartedServices() throws ClassNotFoundException {
        Intent intent;
        // Takes every queued start in turn. Each service is created from its component's class
        // name, then started with flags 0 and start id 1.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        }
    }

    /** The phone has Wi-Fi and mobile data: the system tells whoever waits for a network. */
    static void networkComesUp() {
        TelephonyManager telephony = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        // With a ready SIM and data on, telephony checks made inside the callbacks see mobile
        // data.
        shadowOf(telephony).setDataEnabled(true);
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Iterates over a copy, so a callback that unregisters itself inside onAvailable does not
        // change the list being walked.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks())) {
            callback.onAvailable(ShadowNetwork.newInstance(7));
        }
        // Runs what the callbacks posted to the main thread.
        idle();
    }

    /** An earlier start where the user gave consent and allowed storage access. */
    static void consentAndStorageGiven() {
        // Writes the preference flags the app reads at start and grants the storage permissions,
        // so the app sees that earlier start.
        SPUtil.getInstance().putBoolean("privacy_policy_status", true);
        SPUtil.getInstance().putBoolean("first_apply_storage_permission", false);
        shadowOf(app()).grantPermissions(PermissionUtil.getStoragePermissions().toArray(new String[0]));
    }

    /**
     * Holds every controller made through open until closeScreens removes it. The list is static,
     * so one left behind would outlive its test.
     */
    private static final List<ActivityController<?>> OPENED = new ArrayList<>();

    /** Opens a screen as the system does; closeScreens ends it after the test. */
    static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        // setup runs create, start, post-create, resume and visible. The idle after it lets the
        // first frames and posts run.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        OPENED.add(controller);
        idle();
        return controller;
    }

    static ActivityController<HomeActivity> openHome() {
        // A null intent makes Robolectric build a default one for HomeActivity.
        return open(HomeActivity.class, null);
    }

    /**
     * Ends the screens a test opened, so that none listens to app-wide data later, and delivers
     * what they posted: a post dropped with the test's looper would block the app-wide LiveData
     * for good (postValue waits for its pending post).
     */
    static void closeScreens() {
        while (!OPENED.isEmpty()) {
            // Screens close newest first. A screen the test already destroyed is not closed again.
            ActivityController<?> controller = OPENED.remove(OPENED.size() - 1);
            if (!controller.get().isDestroyed()) {
                controller.close();
            }
        }
        // Idling after the closes delivers any pending post before the shared LiveData is reset.
        idle();
        // setValue runs on the main thread here and leaves null in the app-wide update LiveData
        // for the next test.
        FileMessageLiveData.getInstance().getUpdateLiveData().setValue(null);
    }

    /** The phone's media folders outlive a test: a test that lists them starts them empty. */
    static void emptyMediaFolders() {
        for (String dir : new String[]{FileConstant.PHOTO_MEDIA_DIR_PATH, FileConstant.VIDEO_MEDIA_DIR_PATH, FileConstant.CUT_MEDIA_DIR_PATH}) {
            File[] files = new File(dir).listFiles();
            // A missing folder gives null from listFiles and is treated as empty. Only its entries
            // are deleted, and the folder itself stays.
            for (File file : files == null ? new File[0] : files) {
                file.delete();
            }
        }
    }

    /** Answers the app's last permission request as a person does on the system dialog. */
    static void answerPermissions(Activity activity, boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull("the app asked for no permission", request);
        // 0 and -1 are PERMISSION_GRANTED and PERMISSION_DENIED, one result per requested
        // permission.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? 0 : -1);
        if (allow) {
            // Grants in the shadow app before the callback, so a permission check made from the
            // callback agrees with the answer.
            shadowOf(app()).grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
    }

    /** The alert dialog on top, or null. */
    static AlertDialog shownAlert() {
        AlertDialog shown = null;
        // Dialogs are visited in the order they were shown, so the last one still showing wins.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof AlertDialog) {
                shown = (AlertDialog) dialog;
            }
        }
        return shown;
    }

    static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** The page Home shows in its container. */
    static Fragment shownPage(HomeActivity home) {
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            // Only a visible fragment in the home container counts, so hidden tab fragments are
            // passed over.
            if (fragment.isVisible() && fragment.getId() == R.id.home_fragment_container) {
                return fragment;
            }
        }
        return null;
    }

    /** The text views on screen under view, in layout order. */
    static List<TextView> onScreen(View view, List<TextView> found) {
        // A TextView counts only if it is shown and part of it is visible in the window. Groups
        // are walked depth-first in child order, and hidden branches are skipped whole.
        if (view.isShown() && view instanceof TextView && view.getGlobalVisibleRect(new Rect())) {
            found.add((TextView) view);
        } else if (view.isShown() && view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                onScreen(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    /** The on-screen texts of the views with these ids. */
    static List<String> shownTexts(Activity activity, int... ids) {
        List<String> texts = new ArrayList<>();
        for (TextView view : onScreen(activity.getWindow().getDecorView(), new ArrayList<>())) {
            // Walking views first and ids second keeps the texts in layout order, not in the order
            // of the ids.
            for (int id : ids) {
                if (view.getId() == id) {
                    texts.add(view.getText().toString());
                }
            }
        }
        return texts;
    }

    static TextView find(Activity activity, CharSequence text) {
        for (TextView view : onScreen(activity.getWindow().getDecorView(), new ArrayList<>())) {
            // Matches the whole text exactly and returns the first match in layout order.
            if (view.getText().toString().contentEquals(text)) {
                return view;
            }
        }
        return null;
    }

    static boolean shows(Activity activity, CharSequence text) {
        return find(activity, text) != null;
    }

    /** Taps the list row showing this text. */
    static void tapRow(Activity activity, CharSequence text) {
        View view = find(activity, text);
        assertNotNull("not on screen: " + text, view);
        // Climbs from the matched text to the view whose parent is the RecyclerView, which is the
        // row itself, and clicks that.
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }
}
