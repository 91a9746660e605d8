/*
 * An immutable pair read by PolicyDialog.setTextView, which appends the text and lays the span, if
 * there is one, over it.
 */
package com.pelveren.lercenker.common.entity;

import android.text.style.ClickableSpan;

/**
 * One piece of a dialog message: its text and, for a link, the span that makes it clickable
 * (null for plain text).
 */
public class MessageContent {

    private final String text;
    /**
     * A PolicyDialog.CusClickableSpan here also receives that dialog's span-click listener.
     */
    private final ClickableSpan clickableSpan;

    public MessageContent(String text, ClickableSpan clickableSpan) {
        this.text = text;
        this.clickableSpan = clickableSpan;
    }

    public String getText() {
        return text;
    }

    public ClickableSpan getClickableSpan() {
        return clickableSpan;
    }
}
