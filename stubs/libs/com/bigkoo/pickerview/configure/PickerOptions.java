/*
 * Stand-in for the option and time picker library Android-PickerView (com.bigkoo.pickerview), which no
 * Maven registry serves. It keeps only the members the app calls; the wheels are the platform's
 * NumberPicker.
 */
package com.bigkoo.pickerview.configure;

import android.content.Context;

import com.bigkoo.pickerview.listener.CustomListener;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;

import java.util.Calendar;

/** What a builder collects for the picker it builds. */
public class PickerOptions {

    public Context context;
    public OnOptionsSelectListener optionsSelectListener;
    public OnTimeSelectListener timeSelectListener;

    /** A layout shown in place of the default title bar, and the listener that wires it. */
    public int layoutRes;
    public CustomListener customListener;

    public String textContentTitle;
    public String textContentCancel;
    public String textContentConfirm;

    /** Shown fields of the time picker: year, month, day, hours, minutes, seconds. */
    public boolean[] type = new boolean[]{true, true, true, false, false, false};
    public Calendar startDate;
    public Calendar endDate;

    /** Rows the wheel should show; the platform wheel always shows three. */
    public int itemsVisibleCount = 9;
    /** A dialog window instead of a panel laid over the bottom of the activity. */
    public boolean isDialog;
    /** A tap outside the panel dismisses it. */
    public boolean cancelable = true;

    public PickerOptions(Context context) {
        this.context = context;
    }
}
