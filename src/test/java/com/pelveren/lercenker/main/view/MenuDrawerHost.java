/*
 * Hosts MenuFragment on the app's MVP base screen, with the camera reached over Link, and gives
 * tests ways to read the drawer's rows and values and to tap them. The constructor's order
 * matters. It resets the camera, sets up Link, toasts and the RxJava error handler, connects, and
 * puts the preview live data into a start state. It then adds the fragment only up to STARTED,
 * posts the camera's menu list, resumes the fragment and waits for the storage reading. close
 * destroys the screen and resets RxJava's plugins, so each test builds its own host and must close
 * it.
 */
package com.pelveren.lercenker.main.view;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;

import com.hjq.toast.ToastUtils;
import com.pelveren.android.base.logger.Logger;
import com.pelveren.lercenker.R;
import com.pelveren.lercenker.base.TestMVPActivity;
import com.pelveren.lercenker.common.entity.WorkMode;
import com.pelveren.lercenker.main.livedata.PreviewLiveDataManager;
import com.pelveren.lercenker.model.RxLinkSDK;
import com.pelveren.open.link.Link;
import com.pelveren.open.link.LinkMenu;
import com.pelveren.open.link.LinkResult;
import com.pelveren.standin.camera.StandInCamera;

import io.reactivex.Observable;
import io.reactivex.observers.TestObserver;
import io.reactivex.plugins.RxJavaPlugins;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The settings drawer on its own: MenuFragment in a screen on the app's MVP base, with the stand-in
 * camera connected behind Link and the preview streams fed as the preview screen feeds them.
 */
public final class MenuDrawerHost {

    /**
     * One shared camera instance, reset in the constructor so that settings from an earlier test
     * do not carry over.
     */
    public final StandInCamera camera = StandInCamera.getInstance();
    public final TestMVPActivity activity;
    private final ActivityController<TestMVPActivity> controller;

    public MenuDrawerHost(WorkMode workMode) {
        camera.reset();
        Application app = RuntimeEnvironment.getApplication();
        Link.getInstance().init(app);
        ToastUtils.init(app);
        // As the app's Application does: an error no subscriber handles is only logged.
        RxJavaPlugins.setErrorHandler(throwable -> Logger.e(throwable, "Catch rxjava unhandled exception"));
        RxLinkSDK.configNetChannel();
        // The connection must be up before the menu is fetched, so the constructor blocks on it
        // here.
        await(RxLinkSDK.connect());
        // The streams outlive a screen: what an earlier one left is replaced before the drawer
        // starts, and the list comes after the work mode, as the preview screen posts them.
        PreviewLiveDataManager.CardStateLiveData().setValue(0);
        PreviewLiveDataManager.ResetStateLiveData().setValue(0);
        PreviewLiveDataManager.WorkModeStateLiveData().setValue(workMode);
        PreviewLiveDataManager.MenuListStateLiveData().setValue(new ArrayList<>());
        // setup takes the screen through create, start and resume before the fragment is added.
        controller = Robolectric.buildActivity(TestMVPActivity.class).setup();
        activity = controller.get();
        MenuFragment fragment = new MenuFragment();
        // The fragment is capped at STARTED so it is running but not resumed when the camera's
        // menu list arrives, and only then resumed.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment)
                .setMaxLifecycle(fragment, Lifecycle.State.STARTED).commitNow();
        List<LinkMenu> menus = cameraMenus();
        PreviewLiveDataManager.MenuListStateLiveData().setValue(menus);
        // Opening the drawer resumes it, and it reads the storage space again.
        activity.getSupportFragmentManager().beginTransaction()
                .setMaxLifecycle(fragment, Lifecycle.State.RESUMED).commitNow();
        // get() throws if no menu has cmd 4008; the wait ends once that menu's first option shows
        // a display ending in "G".
        LinkMenu emmc = menus.stream().filter(menu -> menu.getCmd() == 4008).findFirst().get();
        waitFor(() -> emmc.getOptions().get(0).getDisplay().endsWith("G"));
    }

    public void close() {
        controller.pause().stop().destroy();
        // Resetting after teardown keeps the error handler set in the constructor from reaching
        // other tests.
        RxJavaPlugins.reset();
    }

    /**
     * Subscribes with a TestObserver and runs the looper until a value or an error arrives, then
     * returns the first value. With only an error, get(0) throws, so the caller fails instead of
     * receiving null.
     */
    public static <T> T await(Observable<T> observable) {
        TestObserver<T> observer = observable.test();
        waitFor(() -> observer.valueCount() > 0 || observer.errorCount() > 0);
        return observer.values().get(0);
    }

    /** Runs the main looper until the condition holds (at most ten seconds). */
    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Fetches the menu from the camera on every call, so it reflects changes made since the drawer
     * opened.
     */
    public List<LinkMenu> cameraMenus() {
        LinkResult<List<LinkMenu>> result = await(RxLinkSDK.getMenu(false));
        return result.getData();
    }

    /**
     * Returns null when no menu carries the given cmd.
     */
    public LinkMenu cameraMenu(int cmd) {
        for (LinkMenu menu : cameraMenus()) {
            if (menu.getCmd() == cmd) {
                return menu;
            }
        }
        return null;
    }

    /** Every row the drawer's list shows, bound by its adapter. */
    public List<View> rows() {
        return rows(activity.findViewById(R.id.menu_recyclerview));
    }

    /** Every row a drawer's list shows, bound by its adapter. */
    public static List<View> rows(RecyclerView list) {
        RecyclerView.Adapter adapter = list.getAdapter();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.add(holder.itemView);
        }
        return rows;
    }

    /** The names on the rows, group and child, top to bottom. */
    public List<String> rowNames() {
        List<String> names = new ArrayList<>();
        for (View row : rows()) {
            names.add(name(row));
        }
        return names;
    }

    public List<String> groupNames() {
        List<String> names = new ArrayList<>();
        for (View row : rows()) {
            // Only rows that have a group-name view count as groups.
            if (row.findViewById(R.id.menu_group_name) != null) {
                names.add(name(row));
            }
        }
        return names;
    }

    /**
     * Group rows carry menu_group_name and the other rows menu_child_name; a row with neither
     * throws a NullPointerException.
     */
    private static String name(View row) {
        TextView name = row.findViewById(R.id.menu_group_name);
        if (name == null) {
            name = row.findViewById(R.id.menu_child_name);
        }
        return name.getText().toString();
    }

    public View row(String name) {
        return row(rows(), name);
    }

    /**
     * Returns the first row whose name matches exactly, and fails with the missing name otherwise.
     */
    public static View row(List<View> rows, String name) {
        for (View row : rows) {
            if (name(row).equals(name)) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    public String value(String name) {
        return value(row(name));
    }

    /** The value a setting's row shows. */
    public static String value(View row) {
        return ((TextView) row.findViewById(R.id.menu_child_value)).getText().toString();
    }

    /** Taps a row; a group row opens or closes its group. */
    public void tap(String name) {
        // The click goes to a freshly bound copy of the row, whose listener acts on the adapter;
        // idling then runs what the click posted.
        row(name).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public String string(int id) {
        return activity.getString(id);
    }

    /**
     * Depth-first search for the first TextView whose characters equal the text, so styled text
     * still matches. Returns null if none is found.
     */
    public static TextView findText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Collects the pickers depth first in layout order without searching inside a picker; setTime
     * relies on this order, reading hours before minutes.
     */
    public static List<NumberPicker> wheels(View root) {
        List<NumberPicker> wheels = new ArrayList<>();
        if (root instanceof NumberPicker) {
            wheels.add((NumberPicker) root);
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                wheels.addAll(wheels(((ViewGroup) root).getChildAt(i)));
            }
        }
        return wheels;
    }

    /** The picker laid over the screen: its wheels and buttons. */
    public View screen() {
        // The content root also holds the drawer, so searches from here reach its views as well as
        // any picker laid over it.
        return activity.findViewById(android.R.id.content);
    }
}
