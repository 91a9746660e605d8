/*
 * Dialog that lists Bluetooth devices in a vertical RecyclerView. The adapter is created in the
 * constructor, so setData and getListAdapter work before the dialog is shown. onCreate later
 * inflates the layout and attaches that same adapter.
 */
package com.pelveren.lercenker.common.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.pelveren.lercenker.R;
import com.pelveren.lercenker.adapter.BleListAdapter;
import com.pelveren.open.android.assistlink.entity.BleInfo;

import java.util.List;

public class BleListDialog extends AlertDialog {

    private BleListAdapter mListAdapter;

    private RecyclerView mRecyclerView;

    public BleListDialog(Context context) {
        super(context);
        setCanceledOnTouchOutside(true);
        mListAdapter = new BleListAdapter();
    }

    /**
     * Returns the adapter instance that setData fills and the list displays.
     */
    public BleListAdapter getListAdapter() {
        return mListAdapter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_ble_list);
        mRecyclerView = findViewById(R.id.dialog_recycler);
        SimpleItemAnimator animator = (SimpleItemAnimator) mRecyclerView.getItemAnimator();
        // Turning off change animations makes a refreshed row update in place instead of
        // cross-fading.
        animator.setSupportsChangeAnimations(false);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(mListAdapter);
    }

    public void setData(List<BleInfo> list) {
        // Replaces the whole list and redraws every row. The RecyclerView may not exist yet, and
        // that is fine because it is bound to this adapter in onCreate.
        mListAdapter.setData(list);
        mListAdapter.notifyDataSetChanged();
    }
}
