/*
 * Picks one of three patterns by comparing year and day of year with the device's current
 * calendar, then formats the timestamp in the default locale.
 */
package com.obvalin.rongtalk.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Short times for lists: the clock time for today, month and day for earlier this year, the full
 * date before that.
 */
public class DateUtil {

    public static String smartDuration(long time) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(time);
        String pattern;
        if (now.get(Calendar.YEAR) != then.get(Calendar.YEAR)) {
            pattern = "yyyy-MM-dd";
        } else if (now.get(Calendar.DAY_OF_YEAR) != then.get(Calendar.DAY_OF_YEAR)) {
            pattern = "MM-dd";
        } else {
            pattern = "HH:mm";
        }
        // Each call builds its own formatter, so calls from several threads share none.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }
}
