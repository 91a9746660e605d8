/*
 * Two stateless formatting helpers; formatTime builds a new SimpleDateFormat each call, so no
 * formatter is shared between threads.
 */
package com.pelveren.lercenker.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    private DateUtil() {
    }

    /**
     * Formats milliseconds since the epoch with the pattern, in the phone's time zone.
     */
    public static String formatTime(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    /**
     * Seconds as "mm:ss", or "HH:mm:ss" from one hour up; 65 gives "01:05".
     */
    public static String convertTime(long seconds) {
        // 3725 seconds gives 1 hour, 2 minutes and 5 seconds, so "01:02:05"; hours do not wrap, so
        // 360000 seconds prints "100:00:00".
        long hours = seconds / 3600;
        long minutes = (seconds / 60) % 60;
        long secs = seconds % 60;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the phone's language.
            return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, secs);
    }
}
