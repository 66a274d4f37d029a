package com.jalriro.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats times given in milliseconds.
 */
public final class DateUtil {
    private DateUtil() {
    }

    /**
     * Formats the time in the device's time zone, e.g. format(t, "yyyy-MM-dd").
     */
    public static String format(long timeMillis, String pattern) {
        // A new formatter on each call because SimpleDateFormat is not thread-safe; the device
        // locale sets month and day names.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(timeMillis));
    }
}
