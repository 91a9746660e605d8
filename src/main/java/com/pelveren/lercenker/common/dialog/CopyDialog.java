/*
 * Wraps a CopyFileAdapter in a full-width dialog at the bottom of the screen. setData hands the
 * file list to the adapter, show starts the adapter's copy, and the adapter's end notice is
 * reposted to the main handler, which closes the dialog and then calls the caller's callback. The
 * owner calls release when done, so no notice is delivered afterwards.
 */
package com.pelveren.lercenker.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.pelveren.lercenker.R;
import com.pelveren.lercenker.adapter.CopyFileAdapter;
import com.pelveren.lercenker.common.entity.CopyFileInfo;

import java.util.List;

/**
 * Copies files from the camera's eMMC to its TF card, one after another, and lists them with
 * their progress. The copy starts on show; when it ends the dialog closes and the complete
 * callback runs on the main thread.
 */
public class CopyDialog extends Dialog {

    private final CopyFileAdapter mAdapter;
    /**
     * Every end notice passes through this handler's queue, which is what release clears.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private CopyFileAdapter.CompleteCallback mCompleteCallback;

    public CopyDialog(Context context) {
        super(context, R.style.ThemePopWindow);
        // The copy runs until its last file or its first error; back does not stop it.
        setCancelable(false);
        mAdapter = new CopyFileAdapter(getContext());
        // The adapter reports the end from a Timer thread (or from the poll on an error), so the
        // dialog and the caller hear of it on the main thread.
        mAdapter.setCompleteCallback(() -> mMainHandler.post(this::onCopyComplete));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflated with no parent, so the root's own layout params are dropped; the window params
        // below set the size instead.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_copy, null, false);
        RecyclerView listView = view.findViewById(R.id.recycler_file_copy_list);
        setContentView(view);

        // Pinned to the bottom at full width, with its height following the list.
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);

        // Progress updates change one row at a time; without the change animation the bar does
        // not blink.
        ((SimpleItemAnimator) listView.getItemAnimator()).setSupportsChangeAnimations(false);
        listView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        listView.setAdapter(mAdapter);
    }

    /**
     * Must come before show, since show starts the copy of whatever list the adapter holds at that
     * moment.
     */
    public void setData(List<CopyFileInfo> data) {
        mAdapter.setData(data);
        mAdapter.notifyDataSetChanged();
    }

    public void setCompleteCallback(CopyFileAdapter.CompleteCallback callback) {
        mCompleteCallback = callback;
    }

    @Override
    public void show() {
        // super.show first, because Dialog.show runs onCreate on first show; the list view and
        // adapter are attached before the copy starts sending progress.
        super.show();
        mAdapter.startCopy();
    }

    /**
     * Runs on the main thread through mMainHandler. It dismisses only while still showing, so a
     * notice after the dialog was closed still reaches the caller without touching the window.
     */
    private void onCopyComplete() {
        if (isShowing()) {
            dismiss();
        }
        if (mCompleteCallback != null) {
            mCompleteCallback.onCompleteCallback();
        }
    }

    /**
     * Stops the progress poll, then drops the copy model.
     */
    public void release() {
        // A null token removes every pending post, including an end notice not yet delivered, so
        // the caller's callback cannot run after release.
        mMainHandler.removeCallbacksAndMessages(null);
        mAdapter.removeCallback();
        mAdapter.release();
    }
}
