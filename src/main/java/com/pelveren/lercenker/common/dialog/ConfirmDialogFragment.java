/*
 * Wraps ConfirmDialog in a DialogFragment so the fragment manager owns the dialog's lifecycle, and
 * relays OK to the listener set on the fragment.
 */
package com.pelveren.lercenker.common.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.pelveren.lercenker.R;

/**
 * The delete confirmation as a DialogFragment: Cancel only closes it, OK calls the listener.
 */
public class ConfirmDialogFragment extends DialogFragment {

    /**
     * Not kept in the arguments or saved state, so a fragment the system re-creates has no
     * listener and OK then calls nothing.
     */
    private ConfirmDialog.OnConfirmListener mOnConfirmListener;

    public void setOnConfirmListener(ConfirmDialog.OnConfirmListener listener) {
        mOnConfirmListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        ConfirmDialog dialog = new ConfirmDialog(requireContext());
        dialog.setMessage(getString(R.string.dialog_confirm_message_delete));
        // The lambda reads the field at click time, not when the dialog is built, so a listener
        // set after onCreateDialog still takes effect.
        dialog.setOnConfirmListener(() -> {
            if (mOnConfirmListener != null) {
                mOnConfirmListener.onConfirm();
            }
        });
        return dialog;
    }
}
