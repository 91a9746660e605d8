/*
 * Stand-in for the option and time picker library Android-PickerView (com.bigkoo.pickerview), which no
 * Maven registry serves. It keeps only the members the app calls; the wheels are the platform's
 * NumberPicker.
 */
package com.bigkoo.pickerview.view;

import android.widget.NumberPicker;

import com.bigkoo.pickerview.configure.PickerOptions;

import java.util.Calendar;
import java.util.Locale;

/**
 * A wheel for each field the type shows (year, month, day, hours, minutes, seconds). The time
 * starts at the date given by setDate, or now; fields the type hides are taken from the start of
 * the range when there is one. The chosen time is kept within the range.
 */
public class TimePickerView extends BasePickerView {

    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};

    private final NumberPicker[] wheels = new NumberPicker[FIELDS.length];
    private Calendar current;

    public TimePickerView(PickerOptions pickerOptions) {
        super(pickerOptions);
        for (int i = 0; i < FIELDS.length; i++) {
            if (pickerOptions.type[i]) {
                NumberPicker wheel = addWheel();
                wheel.setFormatter(value -> String.format(Locale.US, "%02d", value));
                wheel.setOnValueChangedListener((picker, oldVal, newVal) -> readWheels());
                wheels[i] = wheel;
            }
        }
        setDate(Calendar.getInstance());
    }

    public void setDate(Calendar date) {
        Calendar start = mPickerOptions.startDate;
        current = (Calendar) (start != null ? start : date).clone();
        for (int i = 0; i < FIELDS.length; i++) {
            if (wheels[i] != null) {
                current.set(FIELDS[i], date.get(FIELDS[i]));
            }
        }
        current.set(Calendar.MILLISECOND, 0);
        clampAndShow();
    }

    /** Takes the wheels' values into the time, then keeps it within the range. */
    private void readWheels() {
        for (int i = 0; i < FIELDS.length; i++) {
            if (wheels[i] != null) {
                int value = wheels[i].getValue();
                current.set(FIELDS[i], FIELDS[i] == Calendar.MONTH ? value - 1 : value);
            }
        }
        clampAndShow();
    }

    private void clampAndShow() {
        if (mPickerOptions.startDate != null && current.before(mPickerOptions.startDate)) {
            current.setTimeInMillis(mPickerOptions.startDate.getTimeInMillis());
        }
        if (mPickerOptions.endDate != null && current.after(mPickerOptions.endDate)) {
            current.setTimeInMillis(mPickerOptions.endDate.getTimeInMillis());
        }
        int startYear = mPickerOptions.startDate != null ? mPickerOptions.startDate.get(Calendar.YEAR) : 1900;
        int endYear = mPickerOptions.endDate != null ? mPickerOptions.endDate.get(Calendar.YEAR) : 2100;
        int[][] ranges = {{startYear, endYear}, {1, 12}, {1, current.getActualMaximum(Calendar.DAY_OF_MONTH)},
                {0, 23}, {0, 59}, {0, 59}};
        for (int i = 0; i < FIELDS.length; i++) {
            if (wheels[i] != null) {
                wheels[i].setMinValue(ranges[i][0]);
                wheels[i].setMaxValue(ranges[i][1]);
                int value = current.get(FIELDS[i]);
                wheels[i].setValue(FIELDS[i] == Calendar.MONTH ? value + 1 : value);
            }
        }
    }

    @Override
    public void returnData() {
        readWheels();
        if (mPickerOptions.timeSelectListener != null) {
            // The view is null here; the library passes the view that was given to show.
            mPickerOptions.timeSelectListener.onTimeSelect(current.getTime(), null);
        }
    }
}
