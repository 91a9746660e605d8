/*
 * Stand-in for the option and time picker library Android-PickerView (com.bigkoo.pickerview), which no
 * Maven registry serves. It keeps only the members the app calls; the wheels are the platform's
 * NumberPicker.
 */
package com.bigkoo.pickerview.listener;

/** Told when a picker has been dismissed; the argument is the picker. */
public interface OnDismissListener {
    void onDismiss(Object o);
}
