/*
 * Builds the message from MessageContent pieces in one SpannableStringBuilder, laying each piece's
 * span over exactly its text, and shows it in a TextView set as the dialog's view.
 * CusClickableSpan instances are kept in mSpans so the current span-click listener reaches them
 * whether it is set before or after setTextView. release unhooks every listener and closes the
 * dialog.
 */
package com.pelveren.lercenker.common.dialog;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.pelveren.lercenker.R;
import com.pelveren.lercenker.common.entity.MessageContent;

import java.util.ArrayList;
import java.util.List;

/**
 * The privacy-policy consent dialog: a message whose link pieces (the privacy policy, the user
 * agreement) can be clicked, with Cancel and OK from ConfirmDialog.
 */
public class PolicyDialog extends ConfirmDialog {

    private onSpanClickListener mOnSpanClickListener;
    /**
     * The custom spans of the current message; emptied and refilled by each setTextView.
     */
    private final List<CusClickableSpan> mSpans = new ArrayList<>();

    public PolicyDialog(@NonNull Context context) {
        super(context);
        setTitle(context.getString(R.string.policy_dialog_title));
    }

    public void setOnSpanClickListener(onSpanClickListener listener) {
        mOnSpanClickListener = listener;
        // Spans already placed get the new listener too, so it can be set after setTextView.
        for (CusClickableSpan span : mSpans) {
            span.mListener = listener;
        }
    }

    /**
     * Shows the pieces one after another as the message; pieces with a span are clickable and
     * report their own text to the span-click listener.
     */
    public void setTextView(Context context, List<MessageContent> contents) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        mSpans.clear();
        for (MessageContent content : contents) {
            // The piece's start offset before appending; pieces "Read " and "Privacy Policy" give
            // the second span the range 5 to 19.
            int start = builder.length();
            builder.append(content.getText());
            ClickableSpan span = content.getClickableSpan();
            if (span != null) {
                // EXCLUSIVE_EXCLUSIVE keeps the span from growing over text inserted at its edges.
                builder.setSpan(span, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Other ClickableSpan types are placed but get no listener from this dialog; they
                // handle their own clicks.
                if (span instanceof CusClickableSpan) {
                    ((CusClickableSpan) span).mListener = mOnSpanClickListener;
                    mSpans.add((CusClickableSpan) span);
                }
            }
        }
        TextView textView = new TextView(context);
        int padding = Math.round(20 * context.getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding / 2, padding, 0);
        textView.setText(builder);
        // Without LinkMovementMethod the TextView does not pass taps on to the spans.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setId(R.id.policy_dialog_message);
        setView(textView);
    }

    /**
     * Closes the dialog and drops its listeners, also those held by its spans.
     */
    public void release() {
        // Going through the setter also clears the listener inside every span, so a span still
        // held by the TextView cannot reach the old listener.
        setOnSpanClickListener(null);
        setOnConfirmListener(null);
        mSpans.clear();
        dismiss();
    }

    /**
     * A clickable piece of the message. Its listener is handed on by the dialog that shows it.
     */
    public static class CusClickableSpan extends ClickableSpan {

        /**
         * Handed to the listener on click; set by whoever builds the span, and not read from the
         * text the span covers.
         */
        private final String mText;
        private onSpanClickListener mListener;

        public CusClickableSpan(String text) {
            mText = text;
        }

        @Override
        public void onClick(@NonNull View widget) {
            if (mListener != null) {
                mListener.onClick(mText);
            }
        }
    }

    /**
     * Receives the clicked span's own text.
     */
    public interface onSpanClickListener {
        void onClick(String content);
    }
}
