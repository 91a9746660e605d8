/*
 * Builds its one text field in code, wraps it in a padded FrameLayout and installs that as the
 * AlertDialog's view; both buttons only dismiss until a caller replaces them. Text goes in through
 * setEditDefault and comes out through getEditContent.
 */
package com.pelveren.lercenker.common.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.pelveren.lercenker.R;

/**
 * An AlertDialog with one text field and Cancel/OK. The OK button exists once the dialog is shown,
 * so callers can replace its click listener to keep the dialog open on bad input. By default the
 * field takes printable ASCII only without spaces, as camera names, Wi-Fi names and passwords
 * must be; disableTextFilter lets any text in.
 */
public class InputDialog extends AlertDialog {

    /**
     * Keeps only characters from '!' to '~', so space, control characters and anything non-ASCII
     * are dropped; pasting "a b€" keeps "ab".
     */
    private static final InputFilter ASCII_FILTER = (source, start, end, dest, dstart, dend) -> {
        StringBuilder kept = new StringBuilder();
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (c > ' ' && c <= '~') {
                kept.append(c);
            }
        }
        // null keeps the input as it is
        return kept.length() == end - start ? null : kept.toString();
    };

    private final EditText mEditText;

    public InputDialog(@NonNull Context context) {
        super(context);
        mEditText = new EditText(context);
        mEditText.setSingleLine(true);
        mEditText.setFilters(new InputFilter[]{ASCII_FILTER});
        FrameLayout container = new FrameLayout(context);
        // 20 dp turned into pixels: at density 2.0 this is 40 px on each side.
        int padding = (int) (20 * context.getResources().getDisplayMetrics().density);
        container.setPadding(padding, 0, padding, 0);
        container.addView(mEditText);
        setView(container);
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), (dialog, which) -> dismiss());
        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.ok), (dialog, which) -> dismiss());
    }

    public void disableTextFilter() {
        // An empty array removes the ASCII filter, so any text, spaces included, is let in.
        mEditText.setFilters(new InputFilter[0]);
    }

    public void setEditDefault(String text) {
        // setText also passes through the active filters, so with the default filter, spaces or
        // non-ASCII in the default text are stripped.
        mEditText.setText(text);
        // Puts the cursor after the default text so typing appends to it.
        mEditText.setSelection(mEditText.getText().length());
    }

    public String getEditContent() {
        return mEditText.getText().toString();
    }
}
