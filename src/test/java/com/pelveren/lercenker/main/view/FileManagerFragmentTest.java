/*
 * Puts one FileManagerFragment into a bare test activity over two photos written to the phone's
 * photo folder, and talks to it only through the FileMessageLiveData singleton. An observer keeps
 * the tab's replies of types 5, 6, 8 and 9. send() clears them, posts a message, idles and returns
 * the last reply, so each step sees only what answered it. Because the singleton outlives the
 * test, the observer is removed and the activity destroyed at the end.
 */
package com.pelveren.lercenker.main.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;

import com.pelveren.lercenker.R;
import com.pelveren.lercenker.base.TestMVPActivity;
import com.pelveren.lercenker.common.constant.FileConstant;
import com.pelveren.lercenker.common.entity.FileBusinessEntity;
import com.pelveren.lercenker.common.entity.FileMessage;
import com.pelveren.lercenker.main.livedata.FileMessageLiveData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * One tab of the local files page, driven by the file page's messages as its container sends them.
 */
@RunWith(RobolectricTestRunner.class)
public class FileManagerFragmentTest {

    private final List<FileMessage> replies = new ArrayList<>();

    /**
     * Each photo is 16 bytes, and its modified time is set to noon on the given day of May 2024;
     * that time places it under its date row in the tab.
     */
    private static void photo(String name, int day) throws IOException {
        File file = new File(FileConstant.PHOTO_MEDIA_DIR_PATH, name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[16]);
        }
        Calendar calendar = Calendar.getInstance();
        calendar.set(2024, Calendar.MAY, day, 12, 0, 0);
        file.setLastModified(calendar.getTimeInMillis());
    }

    private static void idle() throws InterruptedException {
        // Twenty rounds of draining the main looper, each with a 5 ms real sleep, give work done
        // on other threads time to post its results back.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** Sends a message from the container (photo tab of the local page) and returns the tab's reply. */
    private FileMessage send(FileMessage message) throws InterruptedException {
        replies.clear();
        FileMessageLiveData.getInstance().sendMessage(message);
        idle();
        // Null means the tab answered with none of the kept message types.
        return replies.isEmpty() ? null : replies.get(replies.size() - 1);
    }

    @Test
    public void localPhotosShowByDateAndTheMarkedOnesLeaveOnDelete() throws Exception {
        // The phone's photo folder outlives a test: start it empty.
        File[] old = new File(FileConstant.PHOTO_MEDIA_DIR_PATH).listFiles();
        for (File file : old == null ? new File[0] : old) {
            file.delete();
        }
        photo("20240507120000_PICT0002.JPG", 7);
        photo("20240506120000_PICT0001.JPG", 6);
        ActivityController<TestMVPActivity> screen = Robolectric.buildActivity(TestMVPActivity.class).setup();
        TestMVPActivity activity = screen.get();
        FileManagerFragment tab = FileManagerFragment.newInstance(0, 0);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        RecyclerView grid = tab.requireView().findViewById(R.id.recycler_file_list);
        idle();
        // There are four items: the date row for the 7th, PICT0002, the date row for the 6th, then
        // PICT0001; so position 3, clicked below, is PICT0001.
        assertEquals(4, grid.getAdapter().getItemCount());
        Observer<FileMessage> tabReplies = message -> {
            if (message.getMessageType() == 5 || message.getMessageType() == 6
                    || message.getMessageType() == 8 || message.getMessageType() == 9) {
                replies.add(message);
            }
        };
        // The observer is added only after the initial load, and replies is cleared before each
        // check.
        FileMessageLiveData.getInstance().get().observeForever(tabReplies);

        // Edit mode: the tab has files, so it answers 9 with false.
        FileMessage reply = send(new FileMessage(0, 0, 3, true));
        assertEquals(9, reply.getMessageType());
        assertEquals(false, reply.isValue());
        replies.clear();
        grid.findViewHolderForAdapterPosition(3).itemView.performClick();
        idle();
        // One of the two photos is marked: not all.
        assertEquals(5, replies.get(0).getMessageType());
        assertEquals(false, replies.get(0).isValue());

        reply = send(new FileMessage(0, 0, 2));
        assertEquals(6, reply.getMessageType());
        // The single selected file is PICT0001, the photo clicked at position 3.
        assertEquals(1, reply.getSelectedFileList().size());
        assertEquals("20240506120000_PICT0001.JPG", reply.getSelectedFileList().get(0).getName());

        // The delete went through: the row and its date leave, and the tab reports the end.
        reply = send(new FileMessage(0, 0, 7, true));
        assertEquals(8, reply.getMessageType());
        // Deleting PICT0001 also removes its date row, leaving two items: the 7th's date row and
        // PICT0002 at position 1.
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals(FileBusinessEntity.DisplayType.DATA, grid.getAdapter().getItemViewType(1));

        // A message for another tab is not this tab's business.
        assertEquals(null, send(new FileMessage(1, 0, 2)));
        FileMessageLiveData.getInstance().get().removeObserver(tabReplies);
        screen.destroy();
    }
}
