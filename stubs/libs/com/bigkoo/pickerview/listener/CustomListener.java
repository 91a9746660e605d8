/*
 * Stand-in for the option and time picker library Android-PickerView (com.bigkoo.pickerview), which no
 * Maven registry serves. It keeps only the members the app calls; the wheels are the platform's
 * NumberPicker.
 */
package com.bigkoo.pickerview.listener;

import android.view.View;

/** Gets the inflated custom layout of a picker, to find its views and wire their clicks. */
public interface CustomListener {
    void customLayout(View v);
}
