/*
 * Confirmation dialog that reports only the positive button. The one-argument constructor adds
 * cancel and OK buttons that route to this class's onClick, which calls the registered
 * OnConfirmListener on OK; cancel just closes the dialog. The button variants that take an icon or
 * a Message are overridden to do nothing.
 */
package com.pelveren.lercenker.common.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.pelveren.lercenker.R;

public class ConfirmDialog extends AlertDialog implements DialogInterface.OnClickListener {

    private OnConfirmListener mOnConfirmListener;

    public ConfirmDialog(@NonNull Context context) {
        super(context);
        super.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), this);
        super.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.ok), this);

        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    /**
     * Adds no buttons, so the confirm listener fires only if the caller adds a positive button
     * with this dialog as its listener.
     */
    public ConfirmDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    public ConfirmDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any button other than the positive one, including negative, does nothing beyond the
        // dialog's own dismissal.
        switch (which) {
            case BUTTON_POSITIVE: {
                // A missing listener is allowed; OK then only closes the dialog.
                if (mOnConfirmListener != null) {
                    mOnConfirmListener.onConfirm();
                }
                break;
            }
        }
    }

    @Override
    public void setButton(int whichButton, CharSequence text, DialogInterface.OnClickListener listener) {
        super.setButton(whichButton, text, listener);
    }

    @Override
    public void setButton(int whichButton, CharSequence text, Drawable icon, DialogInterface.OnClickListener listener) {

    }

    @Override
    public void setButton(int whichButton, CharSequence text, Message msg) {

    }

    public void setOnConfirmListener(OnConfirmListener listener) {
        mOnConfirmListener = listener;
    }

    public interface OnConfirmListener {
        void onConfirm();
    }
}
