/*
 * Exercises FileListAdapter's edit mode in a laid-out RecyclerView holding two header rows, each
 * followed by its photos. setUp records item clicks in opened and select-all reports in selectAll.
 * tap clicks a row's view and lays the list out again so the rebound rows reflect the new marks.
 * Positions 0 and 3 are headers; positions 1, 2 and 4 are files.
 */
package com.pelveren.lercenker.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelveren.lercenker.R;
import com.pelveren.lercenker.common.entity.FileBusinessEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The file grid's edit mode: marks by tap and by select all, and the delete of the marked rows.
 */
@RunWith(RobolectricTestRunner.class)
public class FileListAdapterTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final FileListAdapter adapter = new FileListAdapter(context);
    /**
     * One entry per select-status report: true when every file row is marked, false otherwise.
     */
    private final List<Boolean> selectAll = new ArrayList<>();
    private final List<String> opened = new ArrayList<>();
    private RecyclerView list;
    private FileBusinessEntity newer;
    private FileBusinessEntity a;
    private FileBusinessEntity b;
    private FileBusinessEntity older;
    private FileBusinessEntity c;

    /**
     * A local photo shown as a data row, not a header.
     */
    private static FileBusinessEntity file(String name) {
        FileBusinessEntity entity = new FileBusinessEntity(FileBusinessEntity.DataSource.LOCAL_NORMAL, FileBusinessEntity.DisplayType.DATA);
        entity.setFileType(FileBusinessEntity.FileType.PHOTO);
        entity.setName(name);
        return entity;
    }

    @Before
    public void setUp() {
        newer = new FileBusinessEntity(FileBusinessEntity.DisplayType.HEADER, "2024/05/07");
        a = file("a.jpg");
        b = file("b.jpg");
        older = new FileBusinessEntity(FileBusinessEntity.DisplayType.HEADER, "2024/05/06");
        c = file("c.jpg");
        // Position 0 newer, 1 a, 2 b, 3 older, 4 c.
        adapter.setData(new ArrayList<>(Arrays.asList(newer, a, b, older, c)));
        adapter.setOnItemClickListener((position, file) -> opened.add(position + ":" + file.getName()));
        adapter.setOnAdapterSelectStatusListener(selectAll::add);
        list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);
        layout();
    }

    private void layout() {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
    }

    private void tap(int position) {
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Lays out again so the clicked row and any others are rebound.
        layout();
    }

    private boolean markShown(int position) {
        View mark = list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.iv_file_item_mark);
        // A mark counts only when it is both visible and selected.
        return mark.getVisibility() == View.VISIBLE && mark.isSelected();
    }

    @Test
    public void selectAllMarksEveryFileAndTapsKeepItInStep() {
        // Outside edit mode a tap opens the file: the listener gets the position and the name.
        tap(4);
        assertEquals(Arrays.asList("4:c.jpg"), opened);

        adapter.setMode(true);
        layout();
        tap(1);
        tap(2);
        tap(4);
        // Each tap marks instead of opening; the last one completes the selection.
        assertEquals(Arrays.asList("4:c.jpg"), opened);
        // Marking a, then b, then c reports false, false and, once all three files are marked,
        // true.
        assertEquals(Arrays.asList(false, false, true), selectAll);
        tap(2);
        // Unmarking b leaves a and c in list order, and the fourth report is false.
        assertEquals(Arrays.asList(a, c), adapter.getMarkedItemList());
        assertEquals(false, selectAll.get(3));

        adapter.setItemAllChecked(true);
        layout();
        // Select all marks only file rows; the two headers are left out.
        assertEquals(Arrays.asList(a, b, c), adapter.getMarkedItemList());
        assertTrue(markShown(1) && markShown(2) && markShown(4));

        adapter.setItemAllChecked(false);
        assertTrue(adapter.getMarkedItemList().isEmpty());
        adapter.setItemAllChecked(true);
        adapter.setMode(false);
        // Leaving edit mode clears the marks, even right after select all.
        assertTrue(adapter.getMarkedItemList().isEmpty());
    }

    @Test
    public void deleteOfMarkedRowsDropsTheirEmptyHeadersAndLeavesTheEmptyItem() {
        adapter.setMode(true);
        layout();
        tap(4);
        // A failed delete keeps the rows and clears the marks.
        adapter.deleteCheckedData(false);
        layout();
        assertEquals(Arrays.asList(newer, a, b, older, c), adapter.getData());
        assertTrue(adapter.getMarkedItemList().isEmpty());

        tap(4);
        tap(1);
        adapter.deleteCheckedData(true);
        // Deleting a and c leaves the older header with no files, so it is dropped too; newer
        // stays because it still has b.
        assertEquals(Arrays.asList(newer, b), adapter.getData());

        adapter.setItemAllChecked(true);
        // Deleting the rest removes the newer header as well, leaving a single EMPTY item that
        // shows the file_empty text.
        adapter.deleteCheckedData(true);
        layout();
        assertEquals(1, adapter.getItemCount());
        assertEquals(FileBusinessEntity.DisplayType.EMPTY, adapter.getItemViewType(0));
        assertEquals(context.getString(R.string.file_empty), ((TextView) list.findViewHolderForAdapterPosition(0).itemView).getText().toString());
    }
}
