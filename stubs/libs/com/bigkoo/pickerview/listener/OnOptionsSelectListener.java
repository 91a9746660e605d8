/*
 * Stand-in for the option and time picker library Android-PickerView (com.bigkoo.pickerview), which no
 * Maven registry serves. It keeps only the members the app calls; the wheels are the platform's
 * NumberPicker.
 */
package com.bigkoo.pickerview.listener;

import android.view.View;

/** Receives the chosen indexes when an option picker returns its data. */
public interface OnOptionsSelectListener {
    void onOptionsSelect(int options1, int options2, int options3, View v);
}
