/*
 * Holds one Dialog with a ProgressBar on a transparent window, plus a weak reference to the
 * activity that made it. init replaces both when a different activity binds, release and clear
 * drop them, and show checks that the activity is still alive before showing anything.
 */
package com.pelveren.lercenker.common.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

import java.lang.ref.WeakReference;

/**
 * One modal progress dialog for the whole app, bound to the activity in front: BaseMVPActivity
 * binds it in onCreate and onStart and releases it in onDestroy, so show and cancel can be called
 * from presenters and fragments without an activity at hand.
 */
public class LoadingDialog {

    private static final LoadingDialog INSTANCE = new LoadingDialog();

    /**
     * Weak so the singleton does not keep a finished activity in memory.
     */
    private WeakReference<Activity> mActivityRef;
    /**
     * Built on the bound activity's context; null before init and after clear.
     */
    private Dialog mDialog;

    private LoadingDialog() {
    }

    public static LoadingDialog getInstance() {
        return INSTANCE;
    }

    /**
     * Binds the dialog to this activity. Binding the activity it is already bound to keeps the
     * dialog as it is; another activity takes it over, and the old dialog is closed.
     */
    public void init(Activity activity) {
        // For an activity already collected, get() returns null, the check fails and a fresh
        // dialog is built.
        if (mDialog != null && mActivityRef != null && mActivityRef.get() == activity) {
            return;
        }
        clear();
        mActivityRef = new WeakReference<>(activity);
        mDialog = new Dialog(activity);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(new ProgressBar(activity));
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
        if (mDialog.getWindow() != null) {
            mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * Drops the dialog only if it belongs to this activity, since the next activity may have bound
     * it already.
     */
    public void release(Activity activity) {
        if (mActivityRef != null && mActivityRef.get() == activity) {
            clear();
        }
    }

    public void show() {
        Activity activity = mActivityRef == null ? null : mActivityRef.get();
        // Showing a dialog whose activity is finishing or destroyed fails, so show does nothing
        // then.
        if (mDialog == null || activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // Repeated calls to show do not stack; a single cancel closes it however many times show
        // was called.
        if (!mDialog.isShowing()) {
            mDialog.show();
        }
    }

    public void cancel() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.cancel();
        }
    }

    /**
     * Unlike release, closes and drops the dialog whichever activity it is bound to.
     */
    public void clear() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        mDialog = null;
        mActivityRef = null;
    }
}
