package com.pelveren.lercenker.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Time rules of the camera's menus: "HMS", "HM" or "MS" (the first field of a menu rule) name
 * which of hours, minutes and seconds a value has.
 */
public class TimeUtil {

    private TimeUtil() {
    }

    public static SimpleDateFormat getTimeFormat(String type) {
        String pattern;
        if ("HM".equals(type)) {
            pattern = "HH:mm";
        } else if ("MS".equals(type)) {
            pattern = "mm:ss";
        } else {
            pattern = "HH:mm:ss";
        }
        return new SimpleDateFormat(pattern, Locale.US);
    }

    /**
     * The time picker's fields to show: year, month, day, hours, minutes, seconds.
     */
    public static boolean[] getTimeType(String type) {
        if ("HM".equals(type)) {
            return new boolean[]{false, false, false, true, true, false};
        } else if ("MS".equals(type)) {
            return new boolean[]{false, false, false, false, true, true};
        }
        return new boolean[]{false, false, false, true, true, true};
    }

    /**
     * Today at the time of day given in seconds: "0" is 00:00:00, "86399" is 23:59:59.
     */
    public static Calendar getCalendar(String seconds) {
        int value = Integer.parseInt(seconds);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, value / 3600);
        calendar.set(Calendar.MINUTE, (value / 60) % 60);
        calendar.set(Calendar.SECOND, value % 60);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
}
