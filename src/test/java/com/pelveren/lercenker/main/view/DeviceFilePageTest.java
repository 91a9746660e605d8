/*
 * Drives the camera file page from start to finish against StandInCamera over RxLinkSDK. Each test
 * fills the camera's eMMC or TF storage, connects in setUp, and opens DeviceFileActivity through
 * the same static go call the preview uses. After that it works the page only through its tabs,
 * the header popup and the footer. The view helpers read the shown tab's adapter, so they need
 * open() to have set screen and page first. tap() waits past the double-tap guard before each
 * click, and mark() relies on the popup's edit item turning the footer on. Results are checked by
 * reading the camera's storage folders and the phone's media folders directly.
 */
package com.pelveren.lercenker.main.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.pelveren.lercenker.R;
import com.pelveren.lercenker.adapter.FileListAdapter;
import com.pelveren.lercenker.common.constant.FileConstant;
import com.pelveren.lercenker.common.dialog.LoadingDialog;
import com.pelveren.lercenker.common.entity.DeviceInfo;
import com.pelveren.lercenker.common.entity.FileBusinessEntity;
import com.pelveren.lercenker.common.util.FileUtil;
import com.pelveren.lercenker.model.RxLinkSDK;
import com.pelveren.standin.camera.StandInCamera;

import io.reactivex.observers.TestObserver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The camera's file page as the preview opens it (DeviceFileActivity with the file container in
 * camera mode), on the stand-in camera holding files on its eMMC and its TF card.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceFilePageTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A singleton shared by every test, which is why setUp resets it before connecting.
     */
    private final StandInCamera camera = StandInCamera.getInstance();
    private ActivityController<DeviceFileActivity> screen;
    /**
     * The container fragment; it has to be looked up again after a recreate because the restored
     * activity holds a new instance.
     */
    private FileManagerContainerFragment page;

    @Before
    public void connectTheCamera() throws Exception {
        // The order matters: screens, media folders and the camera are all reset before connect()
        // runs, so the connection sees a fresh camera and an empty phone.
        LoadingDialog.getInstance().clear();
        ShellScreens.emptyMediaFolders();
        ShellScreens.consentAndStorageGiven();
        camera.reset();
        RxLinkSDK.configNetChannel();
        // test() subscribes at once and the connection finishes in the background, so setUp polls
        // until the observer has received at least one value.
        TestObserver<?> connected = RxLinkSDK.connect().test();
        ShellScreens.waitFor(() -> connected.valueCount() > 0);
    }

    @After
    public void close() {
        ShellScreens.closeScreens();
    }

    /** Opens the page with the intent PreviewActivity.goMediaFilePage starts, and waits for its tabs. */
    private void open() throws InterruptedException {
        DeviceInfo device = new DeviceInfo();
        device.setName(camera.getName());
        device.setBleMac(camera.getBleMac());
        Activity preview = ShellScreens.open(Activity.class, null).get();
        // Mode 1 is the value that the second Back later hands to PreviewActivity as
        // extra_target_work_mode.
        DeviceFileActivity.go(preview, 1, device);
        // getNextStartedActivity removes and returns the intent go started, so the page opens with
        // exactly that intent.
        screen = ShellScreens.open(DeviceFileActivity.class, shadowOf(preview).getNextStartedActivity());
        page = (FileManagerContainerFragment) screen.get().getSupportFragmentManager()
                .findFragmentById(R.id.fl_device_file_page_container);
        // names() and rows() dereference grid(), so nothing may read the list before both tabs
        // exist and one of them has its list view.
        ShellScreens.waitFor(() -> tabs().getTabCount() == 2 && grid() != null);
    }

    private TabLayout tabs() {
        return screen.get().findViewById(R.id.tl_file_tabs);
    }

    private String subtitle() {
        return ((TextView) screen.get().findViewById(R.id.tv_file_header_dual_memory_type)).getText().toString();
    }

    /** The tab on show. */
    private FileManagerFragment shownTab() {
        // Both tabs live in the container's child fragment manager; only the resumed one with a
        // view is on show. While neither is, this returns null, grid() returns null too, and
        // waitFor conditions stay false until the page is ready.
        for (Fragment tab : page.getChildFragmentManager().getFragments()) {
            if (tab.isResumed() && tab.getView() != null) {
                return (FileManagerFragment) tab;
            }
        }
        return null;
    }

    private RecyclerView grid() {
        return shownTab() == null ? null : shownTab().requireView().findViewById(R.id.recycler_file_list);
    }

    private List<FileBusinessEntity> rows() {
        List<FileBusinessEntity> rows = new ArrayList<>();
        // Only DATA entries are kept, so a count from names() counts files and ignores the other
        // row types the adapter mixes in.
        for (FileBusinessEntity entity : ((FileListAdapter) grid().getAdapter()).getData()) {
            if (entity.getDisplayType() == FileBusinessEntity.DisplayType.DATA) {
                rows.add(entity);
            }
        }
        return rows;
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (FileBusinessEntity entity : rows()) {
            names.add(entity.getName());
        }
        return names;
    }

    private static List<String> names(File... files) {
        List<String> names = new ArrayList<>();
        for (File file : files) {
            names.add(file.getName());
        }
        return names;
    }

    /** A tap on the page, later than the page's 500 ms double-tap guard. */
    private void tap(View view) throws InterruptedException {
        // One tap takes about 760 ms of looper time: 600 ms first, so more than 500 ms have passed
        // since the previous tap, then ten rounds of a 16 ms frame and a 10 ms real sleep, so work
        // posted back from other threads can land.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        view.performClick();
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Thread.sleep(10);
        }
    }

    private void tap(int id) throws InterruptedException {
        tap(screen.get().findViewById(id));
    }

    /** An item of the dual-memory popup the header menu opens. */
    private void menu(int item) throws InterruptedException {
        tap(R.id.iv_file_header_dual_memory_menu);
        // The popup is read from the application shadow; the assertion fails if the menu tap was
        // dropped or opened nothing.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        tap(popup.getContentView().findViewById(item));
    }

    /** Edit mode through the popup, then a tap on each file named. */
    private void mark(File... files) throws InterruptedException {
        // Called with no files, this only switches to edit mode, which is how the first test
        // enters it.
        menu(R.id.tv_dual_memory_choose_edit);
        ShellScreens.waitFor(this::editing);
        // The rows are matched by name against the adapter data; findViewHolderForAdapterPosition
        // only finds rows that are bound, so the files marked must be within the laid-out part of
        // the grid.
        List<FileBusinessEntity> data = ((FileListAdapter) grid().getAdapter()).getData();
        for (File file : files) {
            for (int i = 0; i < data.size(); i++) {
                if (file.getName().equals(data.get(i).getName())) {
                    grid().findViewHolderForAdapterPosition(i).itemView.performClick();
                }
            }
        }
    }

    /** The percent each row of the last dialog's list shows, after laying the list out. */
    private static List<String> progress(int listId) {
        // The list is measured at 720 px wide and at most 1280 px high and then laid out, so that
        // each row gets a bound view holder; a row lying below that height would have none and the
        // lookup would fail.
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 720, list.getMeasuredHeight());
        List<String> percents = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            percents.add(((TextView) row.findViewById(R.id.down_current)).getText().toString());
        }
        return percents;
    }

    private boolean editing() {
        // A visible footer is the only sign of edit mode that these tests check.
        return screen.get().findViewById(R.id.ll_file_footer).getVisibility() == View.VISIBLE;
    }

    @Test
    public void theCameraFoldersAreTabsRefreshedAndSwitchedBetweenTfCardAndEmmc() throws Exception {
        File emmcVideo = camera.addVideo(StandInCamera.EMMC, 10);
        File tfVideo = camera.addVideo(StandInCamera.TF, 10);
        File tfPhoto = camera.addPhoto(StandInCamera.TF);
        File tfVideo2 = camera.addVideo(StandInCamera.TF, 10);
        open();
        // Two names are expected because the TF card comes up first on the Video tab, which holds
        // tfVideo and tfVideo2.
        ShellScreens.waitFor(() -> names().size() == 2);
        // The camera's Photo and Video folders, videos first; a working card is shown first.
        assertEquals("Video", tabs().getTabAt(0).getText().toString());
        assertEquals("Photo", tabs().getTabAt(1).getText().toString());
        assertEquals(2, camera.getWorkMode());
        assertEquals("TF card", subtitle());
        assertTrue(names().containsAll(names(tfVideo, tfVideo2)));

        File newVideo = camera.addVideo(StandInCamera.TF, 5);
        // a pull on the list
        shownTab().onRefresh();
        // After the refresh the TF Video tab holds tfVideo, tfVideo2 and newVideo, which makes
        // three.
        ShellScreens.waitFor(() -> names().size() == 3);
        assertTrue(names().contains(newVideo.getName()));

        tabs().getTabAt(1).select();
        // The Photo tab lists only the single TF photo; the Video tab is selected again before the
        // storage switch.
        ShellScreens.waitFor(() -> names().equals(names(tfPhoto)));
        tabs().getTabAt(0).select();

        menu(R.id.tv_dual_memory_emmc);
        ShellScreens.waitFor(() -> names().equals(names(emmcVideo)));
        assertEquals("eMMC", subtitle());
        menu(R.id.tv_dual_memory_tf);
        // Switching back to the TF card brings back its three videos.
        ShellScreens.waitFor(() -> names().size() == 3);
        assertEquals("TF card", subtitle());

        // Back leaves edit mode first, then returns to the preview in the mode it came from.
        mark();
        // The first Back only leaves edit mode; the activity must not be finishing afterwards.
        screen.get().onBackPressed();
        ShellScreens.waitFor(() -> !editing());
        assertFalse(screen.get().isFinishing());
        screen.get().onBackPressed();
        // The second Back starts PreviewActivity with mode 1, the same mode open() passed to go,
        // and finishes the page.
        Intent preview = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(1, preview.getIntExtra("extra_target_work_mode", -1));
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void aCardTakenOutIsToldAndThePageFallsBackToTheEmmc() throws Exception {
        File emmcVideo = camera.addVideo(StandInCamera.EMMC, 10);
        camera.addVideo(StandInCamera.TF, 10);
        camera.addVideo(StandInCamera.TF, 10);
        open();
        ShellScreens.waitFor(() -> names().size() == 2);

        // After the card is removed, the page shows only the eMMC video and toasts
        // tip_tf_card_none.
        camera.removeCard();
        ShellScreens.waitFor(() -> names().equals(names(emmcVideo)));
        assertEquals(app.getString(R.string.tip_tf_card_none), ShadowToast.getTextOfLatestToast());
        // The card type is no longer known, so "TF card" is not shown over the eMMC's files.
        assertFalse(screen.get().findViewById(R.id.tv_file_header_dual_memory_type).isShown());
    }

    @Test
    public void aRecreatedPageKeepsOneFileListAndBackStillLeavesEditModeFirst() throws Exception {
        camera.addVideo(StandInCamera.TF, 10);
        open();

        // recreate destroys the activity and builds a new one whose fragment manager restores the
        // fragments. Counting container fragments afterwards shows that the restore did not leave
        // two file lists.
        screen.recreate();
        page = (FileManagerContainerFragment) screen.get().getSupportFragmentManager()
                .findFragmentById(R.id.fl_device_file_page_container);
        ShellScreens.waitFor(() -> tabs().getTabCount() == 2 && grid() != null && names().size() == 1);
        int lists = 0;
        for (Fragment fragment : screen.get().getSupportFragmentManager().getFragments()) {
            lists += fragment instanceof FileManagerContainerFragment ? 1 : 0;
        }
        assertEquals(1, lists);

        menu(R.id.tv_dual_memory_choose_edit);
        ShellScreens.waitFor(this::editing);
        screen.get().onBackPressed();
        ShellScreens.waitFor(() -> !editing());
        assertFalse(screen.get().isFinishing());
    }

    @Test
    public void twoFilesDownloadWithProgressUnderTheirFinalNamesAndACancelLeavesNothing() throws Exception {
        File first = camera.addVideo(StandInCamera.TF, 20);
        File second = camera.addVideo(StandInCamera.TF, 30);
        File third = camera.addVideo(StandInCamera.TF, 40);
        open();
        ShellScreens.waitFor(() -> names().size() == 3);
        mark(first, second);
        tap(R.id.rl_file_footer_download);
        // The wait ends once the download dialog has closed and edit mode is off; the toast and
        // progress asserted next belong to that finished run.
        ShellScreens.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing() && !editing());

        assertEquals("Download complete", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("100%", "100%"), progress(R.id.recycler_file_download_list));
        for (FileBusinessEntity row : rows()) {
            File source = new File(camera.storageDir(StandInCamera.TF), "Video/" + row.getName());
            File local = new File(FileUtil.getLocalFileUri(row));
            // The row's name is the assertion message. A local copy must be missing only for the
            // third video, which was not marked, and each copy that exists must match the camera's
            // bytes.
            assertEquals(row.getName(), row.getName().equals(third.getName()), !local.exists());
            if (local.exists()) {
                assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(local.toPath()));
            }
        }

        mark(third);
        // The camera is slow to answer (it is busy), so the download is still under way at Cancel.
        synchronized (camera) {
            // The download is started and cancelled while the camera's monitor is held, and the
            // lock is let go only after Cancel has been clicked.
            tap(R.id.rl_file_footer_download);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_file_download_cancel).performClick();
        }
        ShellScreens.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing() && !editing());
        // setUp emptied the video folder, so exactly two files means only the two earlier
        // downloads are there and the cancelled one left no file.
        assertEquals(2, new File(FileConstant.VIDEO_MEDIA_DIR_PATH).list().length);
    }

    @Test
    public void twoEmmcFilesAreCopiedToTheCardWithProgress() throws Exception {
        File first = camera.addVideo(StandInCamera.EMMC, 40);
        File second = camera.addVideo(StandInCamera.EMMC, 20);
        open();
        // The eMMC is chosen first, because the copy goes from the storage on show to the card.
        menu(R.id.tv_dual_memory_emmc);
        ShellScreens.waitFor(() -> names().size() == 2);
        mark(first, second);
        tap(R.id.rl_file_footer_copy);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The dialog asks the camera for the progress once a second.
        for (int i = 0; i < 60 && ShadowDialog.getLatestDialog().isShowing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(25);
        }
        ShellScreens.waitFor(() -> !editing());
        assertEquals(List.of("100%", "100%"), progress(R.id.recycler_file_copy_list));
        for (File source : new File[]{first, second}) {
            // Each copy is expected in the card's Video folder under its source name, with
            // identical bytes.
            File copy = new File(camera.storageDir(StandInCamera.TF), "Video/" + source.getName());
            assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(copy.toPath()));
        }
    }

    @Test
    public void aMarkedFileIsDeletedOnTheCameraOnceConfirmed() throws Exception {
        File keep = camera.addVideo(StandInCamera.TF, 10);
        File gone = camera.addVideo(StandInCamera.TF, 20);
        open();
        ShellScreens.waitFor(() -> names().size() == 2);
        mark(gone);
        tap(R.id.rl_file_footer_delete);
        // The delete asks for confirmation first; only the positive button starts it.
        ShellScreens.shownAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The condition checks the camera's own file, so the delete must really reach the camera
        // storage, and the list must end with only the kept file.
        ShellScreens.waitFor(() -> !gone.exists() && !editing());
        assertTrue(keep.exists());
        assertEquals(names(keep), names());
    }
}
