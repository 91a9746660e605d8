/*
 * Stand-in for the toast library's style type (com.hjq.toast.style), which no Maven registry
 * serves: a style makes the toast's view.
 */
package com.hjq.toast.style;

import android.content.Context;
import android.view.View;

public interface IToastStyle<V extends View> {

    /**
     * The toast's view; it must hold a TextView with id android.R.id.message for the text.
     */
    V createView(Context context);
}
